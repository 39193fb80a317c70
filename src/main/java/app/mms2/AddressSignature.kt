/*
 * Pairs an address header role with its digest. Equality compares role and digest, and toString
 * prints the role but hides the digest.
 */
package app.mms2

/** Digested address evidence; the digest is left out of [toString]. */
class AddressSignature(
    val role: AddressHeaderField,
    val digest: MmsPromotionDigest,
) {
    override fun equals(other: Any?): Boolean =
        other is AddressSignature &&
            role == other.role &&
            digest == other.digest

    /**
     * Mixes the role hash with the content hash of the digest's bytes, so equal byte contents give
     * equal hashes.
     */
    override fun hashCode(): Int =
        31 * role.hashCode() + digest.bytes.contentHashCode()

    override fun toString(): String =
        "MmsTextDraftPromotionAddressSignature(role=$role, digest=<redacted>)"
}
