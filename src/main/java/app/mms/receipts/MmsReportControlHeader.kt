/*
 * Holds one report message row. Its fields match MmsRowParser.messageProjection one to one and in
 * the same order, with the nullable ones allowed to be empty.
 */
package app.mms.receipts

internal data class MmsReportControlHeader(
    val id: Long,
    val threadId: Long,
    val dateEpochSeconds: Long,
    val messageBox: Int,
    val read: Boolean,
    val seen: Boolean,
    val messageId: String,
    val messageType: Int,
    val mmsVersion: Int,
    val subscriptionId: Int?,
    val deliveryStatus: Int?,
    val readStatus: Int?,
    val transactionId: String?,
    val creator: String?,
)
