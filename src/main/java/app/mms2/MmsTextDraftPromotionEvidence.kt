/*
 * Bundles a draft's promotion source and manifest with the final PDU size and digest. Two
 * instances are equal only when every field matches, and the digest is compared by its bytes. The
 * hash combines the same fields in the same order with multiplier 31. toString hides the
 * transaction id and the digest, and only reports whether a shadow exists.
 */
package app.mms2

class MmsTextDraftPromotionEvidence(
    val source: MmsTextDraftPromotionSource,
    val outgoingTransactionId: String,
    val selectedSubscriptionId: Int,
    val promotionDateSeconds: Long,
    val smsSegmentCount: Int,
    val draftShadow: SmsShadow?,
    val logicalChildren: MmsTextDraftPromotionManifest,
    val finalPduSizeBytes: Int,
    val finalPduDigest: MmsPromotionDigest,
) {
    override fun equals(other: Any?): Boolean =
        other is MmsTextDraftPromotionEvidence &&
            source == other.source &&
            outgoingTransactionId == other.outgoingTransactionId &&
            selectedSubscriptionId == other.selectedSubscriptionId &&
            promotionDateSeconds == other.promotionDateSeconds &&
            smsSegmentCount == other.smsSegmentCount &&
            draftShadow == other.draftShadow &&
            logicalChildren == other.logicalChildren &&
            finalPduSizeBytes == other.finalPduSizeBytes &&
            finalPduDigest == other.finalPduDigest

    override fun hashCode(): Int {
        var result = source.hashCode()
        result = 31 * result + outgoingTransactionId.hashCode()
        result = 31 * result + selectedSubscriptionId
        result = 31 * result + promotionDateSeconds.hashCode()
        result = 31 * result + smsSegmentCount
        // A null shadow adds 0, which matches equals treating two null shadows as equal.
        result = 31 * result + (draftShadow?.hashCode() ?: 0)
        result = 31 * result + logicalChildren.hashCode()
        result = 31 * result + finalPduSizeBytes
        // Hashing the digest bytes directly gives the same value as the digest's own hashCode, so
        // the hash stays consistent with equals.
        result = 31 * result + finalPduDigest.bytes.contentHashCode()
        return result
    }

    override fun toString(): String =
        "MmsTextDraftPromotionEvidence(source=$source, outgoingTransactionId=<redacted>, selectedSubscriptionId=$selectedSubscriptionId, promotionDateSeconds=$promotionDateSeconds, smsSegmentCount=$smsSegmentCount, hasSmsDraftShadow=${draftShadow != null}, logicalChildren=$logicalChildren, finalPduSizeBytes=$finalPduSizeBytes, finalPduSha256=<redacted>)"
}
