package mms.staging

/** A failure carrying its cause. */
internal data class FailedState(val reason: FailureCause)
