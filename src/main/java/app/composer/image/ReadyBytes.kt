package app.composer.image

/**
 * Non-empty body read from the provider. Equality compares the array reference, while the hash
 * covers the array content.
 */
class ReadyBytes(val bytes: ByteArray) : PartResult {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ReadyBytes) {
            return false
        }
        // `!=` on arrays compares references, so two instances holding equal copies of the same
        // bytes are unequal.
        if (bytes != other.bytes) {
            return false
        }
        return true
    }

    /**
     * Instances that are equal share one array and therefore one content hash, so the hash
     * contract holds.
     */
    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "Ready(bytes=${bytes.contentToString()})"
}
