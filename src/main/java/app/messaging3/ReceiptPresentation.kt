package app.messaging3

import app.mms.receipts.MmsReceiptState

/** What the delivery reports of an outgoing MMS say, most telling first. */
enum class DeliveryStatus { FAILED, DELIVERED, PENDING }

/** What its read reports say. */
enum class ReadStatus { READ, DELETED_UNREAD }

/**
 * The receipt line of an MMS: a failed delivery outweighs deliveries, which outweigh forwarded
 * (pending) reports; a read outweighs a deletion without reading. The counts are the recipients
 * in the status shown. Null when no recipient has reported anything.
 */
fun mmsReceiptPresentation(state: MmsReceiptState): TimelineMmsReceiptPresentation? {
    val delivery = when {
        state.deliveryFailedRecipients > 0 -> DeliveryStatus.FAILED to state.deliveryFailedRecipients
        state.deliveredRecipients > 0 -> DeliveryStatus.DELIVERED to state.deliveredRecipients
        state.deliveryPendingRecipients > 0 -> DeliveryStatus.PENDING to state.deliveryPendingRecipients
        else -> null
    }
    val read = when {
        state.readRecipients > 0 -> ReadStatus.READ to state.readRecipients
        state.deletedWithoutReadRecipients > 0 -> ReadStatus.DELETED_UNREAD to state.deletedWithoutReadRecipients
        else -> null
    }
    if (delivery == null && read == null) return null
    return TimelineMmsReceiptPresentation(
        delivery?.first,
        read?.first,
        delivery?.second ?: 0,
        read?.second ?: 0,
        state.totalRecipients,
    )
}
