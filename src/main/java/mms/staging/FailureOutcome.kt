/*
 * Holds a FailureCause as a failed result, printed as Failed(reason=...).
 */
package mms.staging

internal data class FailureOutcome(
    val reason: FailureCause,
) {
    override fun toString(): String = "Failed(reason=$reason)"
}
