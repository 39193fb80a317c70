/*
 * Describes one receipt problem, with optional report and original row ids.
 */
package app.mms.receipts

data class MmsReportRowIssue(
    val reportMessageId: Long?,
    val originalMessageId: Long?,
    val kind: ReceiptErrorCode,
)
