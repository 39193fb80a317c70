package app.mms2

/** Why a stored MMS address has no normalized value. */
enum class AddressErrorKind {
    INSERT_ADDRESS_TOKEN,
    RECIPIENT_INSERT_ADDRESS_TOKEN,
    MISSING_CHARSET,
    UNSUPPORTED_CHARSET,
    MALFORMED_BYTES_OR_ADDRESS,
}
