/*
 * Exposes the FailedReply constructor as a function taking a FailureCause.
 */
package mms.staging

internal val failedReplyFactory: (FailureCause) -> FailedReply = ::FailedReply
