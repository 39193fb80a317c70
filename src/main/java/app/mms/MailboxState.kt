/*
 * Failure detail that carries a plain text description of a mailbox state.
 */
package app.mms

internal data class MailboxState(val detail: String) : FailureDetail
