package app.messaging3

import android.provider.Telephony

/** The state of a stored SMS, read from its type and status columns. */
enum class MessageStatus : MessageState {
    RECEIVED,
    SENDING,
    SENT,
    DELIVERED,
    DELIVERY_FAILED,
    FAILED;

    companion object {
        /**
         * Sent rows read their delivery from the TP-Status ranges: below 32 delivered, 64 and up
         * failed, anything else (none, pending or still trying) plain sent.
         */
        @JvmStatic
        fun fromColumns(type: Int, status: Int): MessageStatus = when (type) {
            Telephony.Sms.MESSAGE_TYPE_INBOX -> RECEIVED
            Telephony.Sms.MESSAGE_TYPE_SENT -> when {
                status == Telephony.Sms.STATUS_NONE -> SENT
                status in 0 until 32 -> DELIVERED
                status >= 64 -> DELIVERY_FAILED
                else -> SENT
            }
            Telephony.Sms.MESSAGE_TYPE_FAILED -> FAILED
            else -> SENDING
        }
    }
}
