/*
 * Operation result variant that carries the operation after an update was applied.
 */
package app.mms

internal data class Updated(val operation: MmsOperation) : OperationResult
