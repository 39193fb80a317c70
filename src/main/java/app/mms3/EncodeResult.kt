package app.mms3

/** What composing a PDU gives: the encoded bytes or why they could not be written. */
sealed interface EncodeResult

class EncodedBytes(bytes: ByteArray) : EncodeResult {
    /** Copied, so the caller's array and this result never share writes. */
    val bytes: ByteArray = bytes.copyOf()
}

data class EncodeFailure(val reason: CodecError) : EncodeResult
