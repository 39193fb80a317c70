package app.mms.status

/** A delivery report's X-Mms-Status, as the receipt state counts it. */
enum class MessageDeliveryStatus {
    DELIVERED,
    DELIVERED_NO_DETAIL,
    FORWARDED,
    FORWARDED_NO_DETAIL,
    PERMANENT_FAILURE,
    TEMPORARY_FAILURE,
    REJECTED,
    EXPIRED,
}

/** A read report's X-Mms-Read-Status. */
enum class MessageReadStatus {
    READ,
    DELETED_WITHOUT_BEING_READ,
}
