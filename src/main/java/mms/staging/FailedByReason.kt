/*
 * Failed send result carrying its failure reason; toString shortens the label to Failed.
 */
package mms.staging

data class ActualSendFailed(val reason: MmsActualSendFailureReason) : MmsActualSendResult {
    override fun toString(): String = "Failed(reason=$reason)"
}
