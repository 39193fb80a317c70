/*
 * Processing outcome wrapping a FailureReason, printed as Failed(reason=...).
 */
package app.mms

internal data class FailedWithReason(val reason: FailureReason) : ProcessingOutcome {
    override fun toString(): String = "Failed(reason=$reason)"
}
