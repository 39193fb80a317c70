/*
 * Wraps a FailureReason as the failing kind of ReceiptResult.
 */
package app.mms.receipts

internal data class Failure(
    val reason: FailureReason,
) : ReceiptResult
