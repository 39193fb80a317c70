/*
 * A LookupOutcome variant wrapping a StorageAction; it prints the same Failed(reason=...) text as
 * FailedWithReason.
 */
package app.draft

internal data class FailedWithReasonOutcome(val reason: StorageAction) : LookupOutcome {
    override fun toString(): String = "Failed(reason=$reason)"
}
