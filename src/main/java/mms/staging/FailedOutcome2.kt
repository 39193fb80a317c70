/*
 * Callback outcome wrapping a PruneResult reason, whose string form reads Failed(reason=...).
 */
package mms.staging

internal data class FailedOutcome(val reason: PruneResult) : MmsTransportCallbackOutcome {
    override fun toString(): String = "Failed(reason=$reason)"
}
