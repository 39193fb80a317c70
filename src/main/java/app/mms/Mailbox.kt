package app.mms

import mms.staging.MailboxFailureReason

/**
 * Sealed, so a when over failure details must handle every source.
 */
internal sealed interface FailureDetail

internal data class Mailbox(val reason: MailboxFailureReason) : FailureDetail
