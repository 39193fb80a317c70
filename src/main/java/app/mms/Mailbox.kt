/*
 * Failure detail that wraps a staging failure cause, imported under the alias
 * MailboxFailureReason.
 */
package app.mms

import mms.staging.FailureCause as MailboxFailureReason

internal data class Mailbox(val reason: MailboxFailureReason) : FailureDetail
