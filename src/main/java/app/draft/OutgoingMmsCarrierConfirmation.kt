/*
 * Holds the retained M-Send.conf fields as an immutable value. Its init block checks each field
 * and throws IllegalArgumentException at the first violation. Equality compares all five
 * properties, and hashCode folds the same five with multiplier 31, taking the two IDs by raw-byte
 * content.
 */
package app.draft

import app.mms3.MmsMessageId
import app.mms3.MmsTransactionId

/**
 * Wire fields retained from an M-Send.conf. Initialization rejects values
 * outside their wire domains.
 */
internal class OutgoingMmsCarrierConfirmation(

    transactionId: MmsTransactionId,

    responseStatus: Int,

    mmsVersion: Int,

    messageId: MmsMessageId?,

    receivedAtMillis: Long,
) {

    val transactionId: MmsTransactionId = transactionId

    val responseStatus: Int = responseStatus

    val mmsVersion: Int = mmsVersion

    val messageId: MmsMessageId? = messageId

    val receivedAtMillis: Long = receivedAtMillis

    init {
        val encodedTransactionId = transactionId.copyRawBytes()
        require(encodedTransactionId.isNotEmpty()) {
            "MMS Transaction-ID must not be empty"
        }
        require(encodedTransactionId.size <= 16384) {
            "MMS Transaction-ID exceeds the metadata limit"
        }
        // Masking with 0xFF makes each octet unsigned, so bytes such as 0x80 and above pass. C0
        // controls 0x00-0x1F and DEL 0x7F fail: octet 0x0A throws, octet 0x20 is accepted.
        require(
            encodedTransactionId.all { octet ->
                val value = octet.toInt() and 0xFF

                value !in 0..31 && value != 0x7F
            },
        ) {
            "MMS Transaction-ID contains a forbidden WSP TEXT control octet"
        }
        // Only three status ranges are accepted, 0x80-0x88, 0xC0-0xC4 and 0xE0-0xEB, so a value
        // such as 0x89 or 0xC5 throws.
        require(
            responseStatus in 0x80..0x88 ||
                responseStatus in 0xC0..0xC4 ||
                responseStatus in 0xE0..0xEB,
        ) {
            "MMS Response-Status is outside its normalized wire domain"
        }
        require(mmsVersion in 0x10..0x1F) {
            "MMS Send.conf version is outside the supported wire domain"
        }
        // Zero and negative timestamps throw, so a constructed confirmation always has a positive
        // receipt time.
        require(receivedAtMillis > 0L) {
            "MMS confirmation receipt time must be positive"
        }
    }

    /**
     * True only for status 0x80; every other accepted status, including 0x81 through 0x88, counts
     * as not OK.
     */
    val isResponseOk: Boolean
        get() = responseStatus == 0x80

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is OutgoingMmsCarrierConfirmation) {
            return false
        }

        if (transactionId != other.transactionId) {
            return false
        }

        if (responseStatus != other.responseStatus) {
            return false
        }

        if (mmsVersion != other.mmsVersion) {
            return false
        }

        if (messageId != other.messageId) {
            return false
        }

        return receivedAtMillis == other.receivedAtMillis
    }

    override fun hashCode(): Int {
        // Hashes the ID bytes by content, so IDs with equal byte arrays hash alike, and a null
        // messageId contributes 0.
        var result = transactionId.rawBytes.contentHashCode()

        result = result * 31 + responseStatus

        result = result * 31 + mmsVersion

        result = result * 31 + (messageId?.rawBytes?.contentHashCode() ?: 0)

        result = result * 31 + receivedAtMillis.hashCode()

        return result
    }

    override fun toString(): String = "OutgoingMmsCarrierConfirmation(" +
        "transactionId=" + transactionId +
        ", responseStatus=" + responseStatus +
        ", mmsVersion=" + mmsVersion +
        ", messageId=" + messageId +
        ", receivedAtMillis=" + receivedAtMillis +
        ")"
}
