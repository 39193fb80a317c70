/*
 * Pairs a transaction id with a notify status; toString masks the id.
 */
package app.mms3

/** MMS notify-response request payload. */
data class NotifyResponseRequest(
    val transactionId: MmsTransactionId,
    val status: NotifyStatus,
) {
    override fun toString(): String = "MmsNotifyResponseRequest(transactionId=<redacted>, status=$status)"
}
