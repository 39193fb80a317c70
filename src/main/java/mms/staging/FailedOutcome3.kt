/*
 * Terminal callback outcome for a failure cause, printed with the short label Failed.
 */
package mms.staging

data class TerminalCallbackFailed(val reason: FailureCause) : OutgoingTerminalCallbackOutcome {
    override fun toString(): String = "Failed(reason=$reason)"
}
