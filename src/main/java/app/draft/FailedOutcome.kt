/*
 * An Outcome failing with a StorageAction; prints Failed(reason=...), like FailedResult and
 * FailureReport.
 */
package app.draft

internal data class FailedOutcome(val reason: StorageAction) : Outcome {
    override fun toString(): String = "Failed(reason=$reason)"
}
