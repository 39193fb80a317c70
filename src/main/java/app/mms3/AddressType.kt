package app.mms3

/** What decoding an MMS address gave: a [DecodedAddress] or [AddressTypeUnknown]. */
sealed interface AddressType

/** No address could be decoded. */
data object AddressTypeUnknown : AddressType
