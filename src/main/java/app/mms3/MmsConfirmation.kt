package app.mms3

/** What an M-Send.conf confirms: response status, MMS version, message id and transaction id. */
data class MmsConfirmation(
    val responseStatus: Int,
    val mmsVersion: Int,
    val messageId: MmsMessageId?,
    val transactionId: MmsTransactionId,
)
