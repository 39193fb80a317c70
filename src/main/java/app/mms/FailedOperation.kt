/*
 * Operation failure naming the failed operation, printed as Failed(operation=...).
 */
package app.mms

internal sealed interface OperationFailure

internal data class FailedOperation(
    val operation: String,
) : OperationFailure {
    override fun toString(): String = "Failed(operation=$operation)"
}
