/*
 * Operation result pairing a failure code with a channel state; its string form prints Rejected.
 */
package app.draft

internal data class RejectedWithReason(val failure: FailureCode, val reason: ChannelState) : OperationResult {
    override fun toString(): String = "Rejected(failure=$failure, reason=$reason)"
}
