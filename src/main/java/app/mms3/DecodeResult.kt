package app.mms3

/** A decoded value, or the CodecError that stopped decoding. */
sealed interface DecodeResult

data class DecodeSuccess<T>(val value: T) : DecodeResult

data class DecodeFailure(val error: CodecError) : DecodeResult

/** CodecError for a PDU with no bytes. */
data object EmptyPduFailure : CodecError

/** CodecError for a charset the codec cannot decode, by MIBenum. */
data class UnsupportedCharsetResult(val charsetMibEnum: Int) : CodecError
