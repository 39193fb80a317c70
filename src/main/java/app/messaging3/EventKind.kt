package app.messaging3

/** The state of a message as its provider row tells it. */
enum class EventKind { RECEIVED, DELIVERED, DELIVERY_FAILED, SENT, DRAFT, SENDING, SEND_FAILED, UNKNOWN;

    companion object
}

/** The state of an SMS from its type and status columns (status 0 delivered, 64 failed). */
fun EventKind.Companion.fromSmsColumns(type: Int, status: Int): EventKind = when (type) {
    1 -> EventKind.RECEIVED
    2 -> when (status) {
        0 -> EventKind.DELIVERED
        64 -> EventKind.DELIVERY_FAILED
        else -> EventKind.SENT
    }
    3 -> EventKind.DRAFT
    4, 6 -> EventKind.SENDING
    5 -> EventKind.SEND_FAILED
    else -> EventKind.UNKNOWN
}
