/*
 * FailureCause pairing the CleanupOperation that failed with its exception.
 */
package mms.staging

internal data class StorageFailure(
    val operation: CleanupOperation,
    val cause: Exception,
) : FailureCause
