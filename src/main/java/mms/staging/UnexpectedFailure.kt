package mms.staging

/**
 * Wraps the exception caught by runGuarded together with the operation that raised it.
 */
internal data class UnexpectedFailure(
    val operation: CallbackStoreOperation,
    val cause: Exception,
) : FailureCause
