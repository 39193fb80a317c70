/*
 * Transaction id bytes, copied on entry and again by copyRawBytes. decodeText maps each byte to
 * one char via ISO-8859-1, and equality compares content.
 */
package app.mms3

class MmsTransactionId(rawBytes: ByteArray) {

    val rawBytes: ByteArray = rawBytes.copyOf()

    fun decodeText(): String = rawBytes.toString(Charsets.ISO_8859_1)
    fun copyRawBytes(): ByteArray = rawBytes.copyOf()

    override fun equals(other: Any?): Boolean = other is MmsTransactionId && rawBytes.contentEquals(other.rawBytes)
    override fun hashCode(): Int = rawBytes.contentHashCode()
    override fun toString(): String = "MmsTransactionId(rawBytes=<redacted>)"
}
