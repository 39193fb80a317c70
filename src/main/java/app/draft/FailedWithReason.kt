/*
 * A ReasonOutcome variant wrapping a StorageAction; toString prints it under the shorter Failed
 * label.
 */
package app.draft

internal data class FailedWithReason(val reason: StorageAction) : ReasonOutcome {
    override fun toString(): String = "Failed(reason=$reason)"
}
