/*
 * Validates the fields used to finalize an outgoing MMS after its send confirmation. Construction
 * throws IllegalArgumentException as soon as one check fails, so an existing instance always
 * satisfies every rule in init.
 */
package app.mms2

import app.mms3.MmsMessageId
import app.draft.DeliveryStatus
import app.mms3.MmsTransactionId

internal data class OutgoingMmsConfirmationFinalizationRequest(
    val providerMessageId: Long,
    val subscriptionId: Int,
    val transactionId: MmsTransactionId,
    val responseStatus: Int,
    val mmsVersion: Int,
    val messageId: MmsMessageId?,
    val disposition: DeliveryStatus,
    val confirmedAtMillis: Long
) {
    init {
        require(providerMessageId > 0) { "Provider MMS message ID must be positive" }
        require(subscriptionId >= 0) { "MMS subscription ID must not be negative" }
        require(confirmedAtMillis >= 1_000) { "MMS confirmation time must be at least one second" }
        // The raw Transaction-ID bytes must number from 1 to 16384.
        val rawTransactionId = transactionId.rawBytes
        require(rawTransactionId.isNotEmpty()) { "MMS Transaction-ID must not be empty" }
        require(rawTransactionId.size <= 16_384) {
            "MMS Transaction-ID exceeds the metadata limit"
        }
        // Each byte is taken as unsigned, and 0 to 31 and 0x7f are rejected, so 0x41 passes, 0x0a
        // fails and 0x80 or higher passes.
        require(rawTransactionId.all { octet ->
            val unsigned = octet.toInt() and 0xff
            unsigned !in 0..31 && unsigned != 0x7f
        }) { "MMS Transaction-ID contains a forbidden WSP TEXT control octet" }
        // The status must fall in one of three ranges: 0x80 and 0xe3 pass, while 0x89 and 0xc5
        // fail.
        require(
            responseStatus in 0x80..0x88 ||
                responseStatus in 0xc0..0xc4 ||
                responseStatus in 0xe0..0xeb
        ) { "MMS Response-Status is outside its normalized wire domain" }
        // The version must lie between 0x10 and 0x1f inclusive.
        require(mmsVersion in 0x10..0x1f) {
            "MMS Send.conf version is outside the supported wire domain"
        }
        // SENT is required exactly when the status is 0x80, so status 0x80 with another
        // disposition fails, and SENT with status 0x81 fails.
        require((disposition == DeliveryStatus.SENT) ==
            (responseStatus == 0x80)) {
            "MMS confirmation disposition disagrees with Response-Status"
        }
    }

    /**
     * The transaction ID is printed through its own toString, not redacted here.
     */
    override fun toString(): String =
        "OutgoingMmsConfirmationFinalizationRequest(providerMessageId=$providerMessageId, " +
            "subscriptionId=$subscriptionId, transactionId=$transactionId, " +
            "responseStatus=$responseStatus, mmsVersion=$mmsVersion, messageId=$messageId, " +
            "disposition=$disposition, confirmedAtMillis=$confirmedAtMillis)"
}
