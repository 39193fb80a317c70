/*
 * Records the SMS row that shadows an MMS text draft: its row id, thread, update time, and digests
 * of its address and body. Equality compares all five fields. toString prints the identifiers but
 * hides both digests.
 */
package app.mms2

import java.nio.charset.StandardCharsets

/** Identity evidence for the SMS shadow of an MMS text draft; digests are left out of [toString]. */
class SmsShadow(
    val rowId: Long,
    val threadId: Long,
    val updatedAtMillis: Long,
    val addressDigest: MmsPromotionDigest,
    val bodyDigest: MmsPromotionDigest,
) {
    override fun equals(other: Any?): Boolean =
        other is SmsShadow &&
            rowId == other.rowId &&
            threadId == other.threadId &&
            updatedAtMillis == other.updatedAtMillis &&
            addressDigest == other.addressDigest &&
            bodyDigest == other.bodyDigest

    /**
     * Hashes the digests by the content hash of their bytes, mixed with the three numeric fields
     * using a factor of 31.
     */
    override fun hashCode(): Int {
        var result = rowId.hashCode()
        result = 31 * result + threadId.hashCode()
        result = 31 * result + updatedAtMillis.hashCode()
        result = 31 * result + addressDigest.bytes.contentHashCode()
        result = 31 * result + bodyDigest.bytes.contentHashCode()
        return result
    }

    override fun toString(): String =
        "MmsTextDraftSmsShadow(rowId=$rowId, threadId=$threadId, updatedAtMillis=$updatedAtMillis, " +
            "content=<redacted>)"

    companion object {
        @JvmField
        val ADDRESS_SEED =
            "example-mms-sms-shadow-address-v1".toByteArray(StandardCharsets.US_ASCII)
        @JvmField
        val BODY_SEED =
            "example-mms-sms-shadow-body-v1".toByteArray(StandardCharsets.US_ASCII)
    }
}
