package mms.staging

/** A failure carrying its cause. */
internal data class FailedAttempt(val reason: FailureCause)
