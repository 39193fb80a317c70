/*
 * Terminal outcome holding a failure cause, printed with the same Failed label.
 */
package mms.staging

data class FailedResult(
    val reason: FailureCause,
) : TerminalOutcome {
    override fun toString(): String = "Failed(reason=$reason)"
}
