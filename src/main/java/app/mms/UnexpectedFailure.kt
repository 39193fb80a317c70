/*
 * Failure reason pairing a StoreAction with the Exception caught during it.
 */
package app.mms

internal data class UnexpectedFailure(
    val operation: StoreAction,
    val cause: Exception,
) : FailureReason
