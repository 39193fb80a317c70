package app.mms4

import java.io.ByteArrayOutputStream

/** Builds a PDU for the MMS tests: an Int is one byte, a String a NUL-terminated text, a ByteArray its bytes. */
internal fun pdu(vararg chunks: Any): ByteArray = ByteArrayOutputStream().apply {
    for (c in chunks) when (c) {
        is Int -> write(c)
        is String -> { write(c.toByteArray()); write(0) }
        is ByteArray -> write(c)
    }
}.toByteArray()

/** The From header of the test PDUs: +15551234567, address present. */
internal val pduFrom = arrayOf(0x89, 0x18, 0x80, "+15551234567/TYPE=PLMN")
