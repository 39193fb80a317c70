/*
 * Wraps a draft validation failure as the failing reconcile result.
 */
package app.mms2

internal data class DraftFailure(val reason: DraftValidationFailure) : ReconcileResult {
    override fun toString(): String = "Failure(reason=$reason)"
}
