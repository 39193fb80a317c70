package mms.staging

/**
 * CallbackReason holding a RuntimeException and a mailbox FailureCause together.
 */
internal data class Rollback(
    val pendingIntentCause: RuntimeException,
    val mailboxReason: FailureCause,
) : CallbackReason
