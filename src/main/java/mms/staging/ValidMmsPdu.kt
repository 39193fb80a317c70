/*
 * Send.conf evidence whose constructor rejects any Transaction-ID, Response-Status or version
 * outside the accepted wire ranges, so each instance has already passed these checks, including
 * those made through copy().
 */
package mms.staging

import app.mms3.MmsMessageId
import app.mms3.MmsTransactionId

data class ValidMmsPdu internal constructor(
    /** Raw Transaction-ID bytes. */
    val transactionId: MmsTransactionId,
    val responseStatus: Int,
    val mmsVersion: Int,
    val messageId: MmsMessageId?,
) : MmsSendConfEvidence {
    init {
        // Checks run on the raw bytes; an empty ID or one over 16384 bytes throws
        // IllegalArgumentException.
        val rawTransactionId = transactionId.copyRawBytes()
        require(rawTransactionId.isNotEmpty()) { "MMS Transaction-ID must not be empty" }
        require(rawTransactionId.size <= 16384) {
            "MMS Transaction-ID exceeds the metadata limit"
        }
        rawTransactionId.forEach { octet ->
            val unsigned = octet.toInt() and 0xFF
            require(unsigned !in 0x00..0x1F && unsigned != 0x7F) {
                "MMS Transaction-ID contains a forbidden WSP TEXT control octet"
            }
        }
        // Only three disjoint ranges are accepted; for example 0x89 falls between the first two
        // and throws.
        require(
            responseStatus in 0x80..0x88 ||
                responseStatus in 0xC0..0xC4 ||
                responseStatus in 0xE0..0xEB,
        ) { "MMS Response-Status is outside its normalized wire domain" }
        require(mmsVersion in 0x10..0x1F) { "MMS Send.conf version is outside the supported wire domain" }
    }

    override fun toString(): String =
        "Valid(transactionId=$transactionId, responseStatus=$responseStatus, mmsVersion=$mmsVersion, messageId=$messageId)"
}
