/*
 * Holds a transfer's identity with the body's SHA-256 in place of the body, so a TransferPlan can
 * be checked against it through matchesProof. Construction enforces the same time and subscription
 * limits as the plan, with no body check. Equality and hashing cover all seven fields.
 */
package app.composer.image

/**
 * Outgoing transfer proof: the identity of a transfer plan with the body's SHA-256 in place of
 * the body itself.
 */
internal class TransferProof(
    val operationToken: OperationToken,
    val manifestDigest: ManifestDigest,
    val sourceRevision: ComposerImageRevision,
    val sourceUpdatedAtMillis: Long,
    val bodySha256: BodySha256,
    val selectedSubscriptionId: Int,
    val promotedAtMillis: Long,
) {
    /**
     * Same ranges as TransferPlan: sourceUpdatedAtMillis 3_000 passes while 3_001 or 999 throw,
     * and promotedAtMillis need only be at least 1_000.
     */
    init {
        require(sourceUpdatedAtMillis >= 1_000L && sourceUpdatedAtMillis % 1_000L == 0L)
        require(selectedSubscriptionId >= 0)
        require(promotedAtMillis >= 1_000L)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TransferProof) {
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
        if (bodySha256 != other.bodySha256) {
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
     * The digest enters by its byte content and the body hash by its value, in the same field
     * order as equals.
     */
    override fun hashCode(): Int {
        var result = operationToken.value.hashCode()
        result = 31 * result + manifestDigest.digestBytes.contentHashCode()
        result = 31 * result + sourceRevision.hashCode()
        result = 31 * result + sourceUpdatedAtMillis.hashCode()
        result = 31 * result + bodySha256.value.hashCode()
        result = 31 * result + selectedSubscriptionId
        result = 31 * result + promotedAtMillis.hashCode()
        return result
    }

    override fun toString(): String = "ComposerImageOutgoingTransferProof(" +
        "operationToken=$operationToken, " +
        "manifestDigest=$manifestDigest, " +
        "sourceRevision=$sourceRevision, " +
        "sourceUpdatedAtMillis=$sourceUpdatedAtMillis, " +
        "bodySha256=$bodySha256, " +
        "selectedSubscriptionId=$selectedSubscriptionId, " +
        "promotedAtMillis=$promotedAtMillis" +
        ")"
}
