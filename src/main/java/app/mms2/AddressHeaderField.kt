package app.mms2

/** The MMS header an address row belongs to, by the addr table's type column (the PDU header). */
enum class AddressHeaderField(val headerValue: Int) {
    FROM(0x89),
    TO(0x97),
    CC(0x82),
    BCC(0x81),
}
