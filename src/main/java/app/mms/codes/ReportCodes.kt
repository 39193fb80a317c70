package app.mms.codes

import app.mms.status.MessageDeliveryStatus
import app.mms.status.MessageReadStatus

/**
 * X-Mms-Status of a delivery report (OMA MMS encapsulation): Expired 128, Retrieved 129, Rejected
 * 130, Deferred 131, Unrecognised 132, Indeterminate 133, Forwarded 134, Unreachable 135; any
 * other value is unknown (null).
 */
fun deliveryStatusFromWire(value: Int): MessageDeliveryStatus? = when (value) {
    128 -> MessageDeliveryStatus.EXPIRED
    129 -> MessageDeliveryStatus.DELIVERED
    130 -> MessageDeliveryStatus.REJECTED
    131 -> MessageDeliveryStatus.FORWARDED_NO_DETAIL
    132 -> MessageDeliveryStatus.PERMANENT_FAILURE
    133 -> MessageDeliveryStatus.DELIVERED_NO_DETAIL
    134 -> MessageDeliveryStatus.FORWARDED
    135 -> MessageDeliveryStatus.TEMPORARY_FAILURE
    else -> null
}

/** X-Mms-Read-Status of a read report: Read 128, Deleted without being read 129. */
fun readStatusFromWire(value: Int): MessageReadStatus? = when (value) {
    128 -> MessageReadStatus.READ
    129 -> MessageReadStatus.DELETED_WITHOUT_BEING_READ
    else -> null
}
