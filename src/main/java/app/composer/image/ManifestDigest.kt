package app.composer.image

/** Defensively copied so a caller cannot alias the digest bytes. */
class ManifestDigest(bytes: ByteArray) {
    val digestBytes: ByteArray = bytes.copyOf()

    /**
     * Equality and hash go by content, so digests built from equal arrays match.
     */
    override fun equals(other: Any?): Boolean = other is ManifestDigest &&
        digestBytes.contentEquals(other.digestBytes)

    override fun hashCode(): Int = digestBytes.contentHashCode()

    override fun toString(): String = "ComposerImagePromotionManifestDigest(<redacted>)"
}
