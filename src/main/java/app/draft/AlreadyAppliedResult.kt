/*
 * An OperationResult for an operation already applied, carrying its DispatchRecord.
 */
package app.draft

internal data class AlreadyAppliedResult(val operation: DispatchRecord) : OperationResult {
    override fun toString(): String = "AlreadyApplied(operation=$operation)"
}
