/*
 * An OperationResult rejected for the given RejectionReason, printed as Rejected(reason=...).
 */
package app.draft

internal data class RejectedResult(val reason: RejectionReason) : OperationResult {
    override fun toString(): String = "Rejected(reason=$reason)"
}
