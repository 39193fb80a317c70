/*
 * A value describing an outgoing image transfer, validated on construction and compared field by
 * field. matchesProof checks it against a TransferProof, which holds the same identity with a body
 * hash in place of the body. Equality covers all eight fields, and the hash uses the body
 * reference and the digest byte content.
 */
package app.composer.image

/**
 * Outgoing transfer plan for a composer image, carrying the body, the selected subscription id and
 * the promotion time.
 */
internal class TransferPlan(
    val operationToken: OperationToken,
    val manifestDigest: ManifestDigest,
    val sourceRevision: ComposerImageRevision,
    val sourceUpdatedAtMillis: Long,
    val body: ProviderBody,
    val imageFingerprint: ComposerImageFingerprint,
    val selectedSubscriptionId: Int,
    val promotedAtMillis: Long,
) {
    /**
     * Rules: the body reference is non-empty, and the source update time is at least 1_000 and a
     * whole number of seconds (1_500 fails, 2_000 passes). The subscription id is non-negative,
     * and the promotion time is at least 1_000. Any violation throws IllegalArgumentException.
     */
    init {
        require(body.reference.isNotEmpty())
        require(sourceUpdatedAtMillis >= 1_000L && sourceUpdatedAtMillis % 1_000L == 0L)
        require(selectedSubscriptionId >= 0)
        require(promotedAtMillis >= 1_000L)
    }

    /**
     * A proof matches when every identity field is equal and the body's sha256 equals the proof's
     * bodySha256; imageFingerprint is not compared, since a proof has no such field.
     */
    fun matchesProof(proof: TransferProof): Boolean = operationToken == proof.operationToken &&
        manifestDigest == proof.manifestDigest &&
        sourceRevision == proof.sourceRevision &&
        sourceUpdatedAtMillis == proof.sourceUpdatedAtMillis &&
        body.sha256 == proof.bodySha256 &&
        selectedSubscriptionId == proof.selectedSubscriptionId &&
        promotedAtMillis == proof.promotedAtMillis

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TransferPlan) {
            return false
        }
        if (operationToken != other.operationToken) {
            return false
        }
        if (manifestDigest != other.manifestDigest) {
            return false
        }
        if (sourceRevision != other.sourceRevision) {
            return false
        }
        if (sourceUpdatedAtMillis != other.sourceUpdatedAtMillis) {
            return false
        }
        if (body != other.body) {
            return false
        }
        if (imageFingerprint != other.imageFingerprint) {
            return false
        }
        if (selectedSubscriptionId != other.selectedSubscriptionId) {
            return false
        }
        if (promotedAtMillis != other.promotedAtMillis) {
            return false
        }
        return true
    }

    /**
     * The manifest digest enters by its byte content and the body by its reference, in the same
     * field order as equals.
     */
    override fun hashCode(): Int {
        var result = operationToken.value.hashCode()
        result = 31 * result + manifestDigest.digestBytes.contentHashCode()
        result = 31 * result + sourceRevision.hashCode()
        result = 31 * result + sourceUpdatedAtMillis.hashCode()
        result = 31 * result + body.reference.hashCode()
        result = 31 * result + imageFingerprint.hashCode()
        result = 31 * result + selectedSubscriptionId
        result = 31 * result + promotedAtMillis.hashCode()
        return result
    }

    override fun toString(): String = "ComposerImageOutgoingTransferPlan(" +
        "operationToken=$operationToken, " +
        "manifestDigest=$manifestDigest, " +
        "sourceRevision=$sourceRevision, " +
        "sourceUpdatedAtMillis=$sourceUpdatedAtMillis, " +
        "body=$body, " +
        "imageFingerprint=$imageFingerprint, " +
        "selectedSubscriptionId=$selectedSubscriptionId, " +
        "promotedAtMillis=$promotedAtMillis" +
        ")"
}
