package app.mms2

import android.provider.Telephony

/**
 * What a stored MMS is: a notification whose message is still to be downloaded, a received
 * message, or an outgoing one (draft, sending, sent, failed).
 */
enum class DownloadNotificationState {
    NOTIFICATION_PENDING_DOWNLOAD,
    RECEIVED,
    DRAFT,
    SENDING,
    SENT,
    SEND_FAILED;

    companion object {
        /** From the pdu row's m_type and msg_box; null for a box the provider does not define. */
        fun of(messageType: Int, messageBox: Int): DownloadNotificationState? = when {
            messageType == 0x82 -> NOTIFICATION_PENDING_DOWNLOAD
            messageBox == Telephony.Mms.MESSAGE_BOX_INBOX -> RECEIVED
            messageBox == Telephony.Mms.MESSAGE_BOX_DRAFTS -> DRAFT
            messageBox == Telephony.Mms.MESSAGE_BOX_OUTBOX -> SENDING
            messageBox == Telephony.Mms.MESSAGE_BOX_SENT -> SENT
            messageBox == Telephony.Mms.MESSAGE_BOX_FAILED -> SEND_FAILED
            else -> null
        }
    }
}
