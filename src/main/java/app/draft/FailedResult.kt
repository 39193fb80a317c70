/*
 * An OperationResult failing with a StorageAction; its text matches FailedOutcome's
 * Failed(reason=...).
 */
package app.draft

internal data class FailedResult(val reason: StorageAction) : OperationResult {
    override fun toString(): String = "Failed(reason=$reason)"
}
