package mms.staging

/** A failure carrying its cause. */
internal data class FailedReply(val reason: FailureCause)
