package app.mms3

/** The /TYPE= suffix of an MMS address. */
enum class AddressType2 {
    PLMN,
    IPV4,
    IPV6,
}
