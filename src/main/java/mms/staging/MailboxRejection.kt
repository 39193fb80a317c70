/*
 * CallbackReason carrying a FailureCause, printed as Mailbox(reason=...).
 */
package mms.staging

internal data class MailboxRejection(
    val reason: FailureCause,
) : CallbackReason {
    override fun toString(): String = "Mailbox(reason=$reason)"
}
