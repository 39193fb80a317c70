/*
 * Holds copies of the address and part lists together with a digest. Equality compares the lists
 * element by element and the digest by content, and toString shows only the two counts.
 */
package app.mms2

class MmsTextDraftPromotionManifest(
    addresses: ArrayList<CanonicalAddressRow>,
    parts: ArrayList<CanonicalPart>,
    val digestSource: MmsPromotionDigest,
) {
    /**
     * Copying here means later edits to the caller's lists do not change this manifest.
     */
    val addresses: ArrayList<CanonicalAddressRow> = ArrayList(addresses)
    val parts: ArrayList<CanonicalPart> = ArrayList(parts)

    override fun equals(other: Any?): Boolean =
        other is MmsTextDraftPromotionManifest &&
            addresses == other.addresses &&
            parts == other.parts &&
            digestSource == other.digestSource

    override fun hashCode(): Int {
        var result = addresses.hashCode()
        result = 31 * result + parts.hashCode()
        // Uses the same byte-content hash as the digest's own hashCode, so the hash matches
        // equals.
        result = 31 * result + digestSource.bytes.contentHashCode()
        return result
    }

    override fun toString(): String =
        "MmsTextDraftPromotionManifest(addressCount=${addresses.size}, partCount=${parts.size}, digest=<redacted>)"

}
