/*
 * Operation state for a failure with an optional operation; toString prints it as Failed.
 */
package app.mms

internal data class FailedOperation2(
    val operation: MmsOperation?,
    val reason: FailureDetail,
) : OperationState {
    override fun toString(): String = "Failed(operation=$operation, reason=$reason)"
}
