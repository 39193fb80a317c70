/*
 * TextDecodeResult that keeps a copy of the raw charset-name bytes. Equality and hashing use their
 * content, and toString masks them.
 */
package app.mms3

class UnsupportedCharsetName(
    rawNameBytes: ByteArray,
) : TextDecodeResult {
    val rawNameBytes: ByteArray = rawNameBytes.copyOf()

    override fun equals(other: Any?): Boolean = other is UnsupportedCharsetName && rawNameBytes.contentEquals(other.rawNameBytes)
    override fun hashCode(): Int = rawNameBytes.contentHashCode()

    override fun toString(): String = "UnsupportedCharsetName(rawNameBytes=<redacted>)"
}
