package app.mms3

/** X-Mms-Status of an M-NotifyResp.ind: 0x81 retrieved, 0x82 rejected, 0x83 deferred, 0x84 unrecognised. */
enum class NotifyStatus(val octet: Int) {
    RETRIEVED(0x81),
    REJECTED(0x82),
    DEFERRED(0x83),
    UNRECOGNISED(0x84),
}
