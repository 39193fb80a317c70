/*
 * Holds one MMS address field as its raw bytes, an optional charset MIBenum and a typed decode
 * result, with the init block keeping the plain address fields consistent with that result. The
 * secondary constructor derives the result from a flag bit, and equality and hashing use the byte
 * contents.
 */
package app.mms3

/**
 * MMS address-like strings with raw bytes, charset metadata, and typed address metadata.
 */
class MmsDecodedAddress(
    rawBytes: ByteArray,
    val charsetMibEnum: Int?,
    val address: String?,
    val addressType: AddressType2?,
    val decodeResult: AddressType,
    val decodedRawAddress: String?,
) {
    /**
     * When flags has bit 0x10 set, the given decodeResult is ignored: a non-null address becomes
     * DecodedAddress(address, null), and a null address becomes AddressTypeUnknown; addressType is
     * always null here. With the bit clear, a result that is not DecodedAddress must come with a
     * null address, or init rejects it.
     */
    constructor(
        rawBytes: ByteArray,
        charsetMibEnum: Int?,
        address: String?,
        decodeResult: AddressType,
        flags: Int,
    ) : this(
        rawBytes = rawBytes,
        charsetMibEnum = charsetMibEnum,
        address = address,
        addressType = null,
        decodeResult = if ((flags and 0x10) != 0) {
            if (address != null) DecodedAddress(address, null) else AddressTypeUnknown
        } else {
            decodeResult
        },
        decodedRawAddress = address,
    )

    /**
     * copyOf gives this object its own array, so later writes to the caller's array do not change
     * equals or hashCode.
     */
    val rawBytes: ByteArray = rawBytes.copyOf()

    init {
        // Only a DecodedAddress result may carry an address, and its address and addressType must
        // equal the fields, with decodedRawAddress non-null.
        when (decodeResult) {
            is DecodedAddress -> require(address == decodeResult.address &&
                addressType == decodeResult.addressType &&
                decodedRawAddress != null) {
                "Decoded MMS address fields must agree with their typed result"
            }
            else -> require(address == null && addressType == null && decodedRawAddress == null) {
                "Unresolved MMS addresses must not expose a normalized address"
            }
        }
    }

    /**
     * contentEquals compares array contents; == on arrays would compare identity.
     */
    override fun equals(other: Any?): Boolean =
        other is MmsDecodedAddress &&
            rawBytes.contentEquals(other.rawBytes) &&
            charsetMibEnum == other.charsetMibEnum &&
            address == other.address &&
            addressType == other.addressType &&
            decodedRawAddress == other.decodedRawAddress &&
            decodeResult == other.decodeResult

    override fun hashCode(): Int {
        var result = rawBytes.contentHashCode()
        result = 31 * result + (charsetMibEnum ?: 0)
        result = 31 * result + (address?.hashCode() ?: 0)
        result = 31 * result + (addressType?.hashCode() ?: 0)
        result = 31 * result + (decodedRawAddress?.hashCode() ?: 0)
        result = 31 * result + decodeResult.hashCode()
        return result
    }

    /**
     * Raw bytes and both address strings are printed as placeholders, and the result is shown only
     * by its class name.
     */
    override fun toString(): String =
        "MmsDecodedAddress(rawBytes=<redacted>, charsetMibEnum=$charsetMibEnum, " +
            "address=<redacted>, addressType=$addressType, decodedRawAddress=<redacted>, " +
            "decodeResult=${decodeResult::class.simpleName})"
}
