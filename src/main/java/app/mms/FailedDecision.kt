/*
 * An IncomingMmsDecision that carries a FailureCause; toString prints it as Failed.
 */
package app.mms

internal data class FailedDecision(val reason: FailureCause) : IncomingMmsDecision {
    override fun toString(): String = "Failed(reason=$reason)"
}
