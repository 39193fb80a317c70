/*
 * Fields match MmsRowParser.headerProjection in the same column order.
 */
package app.mms.receipts

internal data class MmsReportOriginalHeader(
    val id: Long,
    val threadId: Long,
    val messageType: Int,
    val messageBox: Int?,
    val subscriptionId: Int?,
    val messageId: String,
)
