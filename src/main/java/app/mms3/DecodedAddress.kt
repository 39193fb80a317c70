/*
 * Decoded address with an optional type, plus the sealed CodecError and TextDecodeResult roots;
 * toString masks the address.
 */
package app.mms3

data class DecodedAddress(
    val address: String,
    val addressType: AddressType2?,
) : AddressType {
    override fun toString(): String = "Decoded(address=<redacted>, addressType=$addressType)"
}

sealed interface CodecError

sealed interface TextDecodeResult
