/*
 * Staging outcome holding a failure cause, printed as Failed(reason=…).
 */
package mms.staging

data class FailedOutcome(
    val reason: FailureCause,
) : StagingOutcome {
    override fun toString(): String = "Failed(reason=$reason)"
}
