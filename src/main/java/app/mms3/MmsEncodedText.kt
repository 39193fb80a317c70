/*
 * Keeps a text field's raw bytes alongside its optional charset MIBenum and decode result, with
 * equality and hashing over the byte contents rather than array identity.
 */
package app.mms3

/**
 * Text-like MMS PDU fields that retain both raw bytes and charset metadata.
 */
class MmsEncodedText(
    rawBytes: ByteArray,
    val charsetMibEnum: Int?,
    val decodeResult: TextDecodeResult,
) {
    val rawBytes: ByteArray = rawBytes.copyOf()

    override fun equals(other: Any?): Boolean =
        other is MmsEncodedText &&
            rawBytes.contentEquals(other.rawBytes) &&
            charsetMibEnum == other.charsetMibEnum &&
            decodeResult == other.decodeResult

    override fun hashCode(): Int {
        var result = rawBytes.contentHashCode()
        result = 31 * result + (charsetMibEnum ?: 0)
        result = 31 * result + decodeResult.hashCode()
        return result
    }

    /**
     * Only the charset and the result's class name are printed; the bytes are never printed.
     */
    override fun toString(): String =
        "MmsEncodedText(rawBytes=<redacted>, charsetMibEnum=$charsetMibEnum, decodeResult=${decodeResult::class.simpleName})"
}
