/*
 * Declares the sealed result family and the variant that wraps an operation reported as already
 * applied.
 */
package app.mms

internal sealed interface OperationResult

internal data class AlreadyApplied(val operation: MmsOperation) : OperationResult
