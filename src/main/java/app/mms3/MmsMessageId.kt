/*
 * Validated Message-ID bytes. The input is copied, then checked to be non-empty, at most 16384
 * bytes and free of octets 0–31 and 0x7F; equality compares content.
 */
package app.mms3

class MmsMessageId(rawBytes: ByteArray) {

    val rawBytes: ByteArray = rawBytes.copyOf()

    init {
        require(this.rawBytes.isNotEmpty()) { "MMS Message-ID must not be empty" }
        require(this.rawBytes.size <= 16384) { "MMS Message-ID exceeds the metadata limit" }
        for (byte in this.rawBytes) {
            // Masking with 0xFF maps signed bytes to 0–255, so byte -1 becomes 255 and passes.
            val value = byte.toInt() and 0xFF
            require(value !in 0..31 && value != 0x7F) { "MMS Message-ID contains a forbidden WSP TEXT control octet" }
        }
    }

    override fun equals(other: Any?): Boolean = other is MmsMessageId && rawBytes.contentEquals(other.rawBytes)
    override fun hashCode(): Int = rawBytes.contentHashCode()
    override fun toString(): String = "MmsMessageId(rawBytes=<redacted>)"
}
