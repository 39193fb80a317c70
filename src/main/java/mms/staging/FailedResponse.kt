package mms.staging

/** A failure carrying its cause. */
internal data class FailedResponse(val reason: FailureCause)
