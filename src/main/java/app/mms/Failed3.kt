/*
 * Wraps a FailureDetail as an AcceptResult that prints as Failed.
 */
package app.mms

/** Acceptance failed ([reason]). */
internal data class Failed3(val reason: FailureDetail) : AcceptResult {
    override fun toString(): String = "Failed(reason=$reason)"
}
