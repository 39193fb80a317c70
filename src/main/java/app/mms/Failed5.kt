/*
 * Terminal state holding a FailureReason; toString prints it under the label Failed.
 */
package app.mms

internal data class Failed5(
    val reason: FailureReason,
) : TerminalState {
    override fun toString(): String = "Failed(reason=$reason)"
}
