package app.mms3

/** The MMS PDU types the codec expects, by X-Mms-Message-Type. */
enum class PduType(val messageType: Int) {
    SEND_CONF(0x81),
    NOTIFICATION_IND(0x82),
    RETRIEVE_CONF(0x84),
}
