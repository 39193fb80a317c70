/*
 * An OperationResult carrying the DispatchRecord after it was updated.
 */
package app.draft

internal data class UpdatedResult(val operation: DispatchRecord) : OperationResult {
    override fun toString(): String = "Updated(operation=$operation)"
}
