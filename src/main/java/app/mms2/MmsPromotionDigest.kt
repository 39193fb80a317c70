/*
 * Holds digest bytes, copying them both on the way in and on the way out. Two digests are compared
 * by content, and toString never prints the bytes.
 */
package app.mms2

class MmsPromotionDigest(bytes: ByteArray) {
    internal val bytes = bytes.copyOf()

    fun copyBytes(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean =
        other is MmsPromotionDigest && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "MmsPromotionDigest(<redacted>)"
}
