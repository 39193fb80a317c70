/*
 * Holds one receipt for a report message, whose delivery and read statuses may each be absent.
 */
package app.mms.receipts

import app.mms.status.MessageDeliveryStatus
import app.mms.status.MessageReadStatus

internal data class MmsReceiptEvent(
    val reportMessageId: Long,
    val party: String,
    val dateEpochSeconds: Long,
    val deliveryStatus: MessageDeliveryStatus?,
    val readStatus: MessageReadStatus?,
)
