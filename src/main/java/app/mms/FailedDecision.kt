package app.mms

/**
 * Returned when wapMmscCheck cannot route; reason names the specific cause.
 */
data class FailedDecision(val reason: FailureCause) : IncomingMmsDecision {
    override fun toString(): String = "Failed(reason=$reason)"
}
