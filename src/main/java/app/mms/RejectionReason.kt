package app.mms

/** A journal failure that rejected the step. */
internal data class RejectionReason(val reason: FailureReason)
