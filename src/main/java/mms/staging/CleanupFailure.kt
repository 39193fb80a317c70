/*
 * Failure cause pairing a cleanup operation with optional file and grant errors.
 */
package mms.staging

internal data class CleanupFailure(
    val operation: CleanupOperation,
    val fileFailure: Exception?,
    val grantFailure: Exception?,
) : FailureCause
