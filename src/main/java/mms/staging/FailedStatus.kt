package mms.staging

/** A failure carrying its cause. */
internal data class FailedStatus(val reason: FailureCause)
