/*
 * Pairs a promoted part's sequence number with its digest, equal when both match, with the digest
 * hidden in toString.
 */
package app.mms2

/** Sequence and digest of a promoted draft part. */
class PromotionPartSignature(
    val sequence: Int,
    val digest: MmsPromotionDigest,
) {
    override fun equals(other: Any?): Boolean {
        return other is PromotionPartSignature &&
            sequence == other.sequence &&
            digest == other.digest
    }

    /**
     * Hashes the digest's byte contents together with the sequence.
     */
    override fun hashCode(): Int = 31 * sequence + digest.bytes.contentHashCode()

    override fun toString(): String {
        return "MmsTextDraftPromotionPartSignature(sequence=$sequence, digest=<redacted>)"
    }
}
