/*
 * Turns an MmsSendRequest into M-Send.req bytes or an EncodeFailure. encode wraps compose, which
 * checks the request, writes each header as a field octet followed by its value into one stream,
 * and then writes every part through writePart. The companion's writers supply the encodings all
 * values pass through: text-string, encoded-string, short or long integer, value-length and
 * uintvar. Any require that fails, whether in compose or in a companion writer, throws
 * IllegalArgumentException, which encode alone turns into the failure result, so no partial bytes
 * are returned.
 */
package compose

import app.mms3.CompositionFailed
import app.mms3.EncodeFailure
import app.mms3.EncodeResult
import app.mms3.EncodedBytes
import app.mms3.MmsPart
import app.mms3.MmsSendRequest
import app.mms4.Base64Util
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

/**
 * Writes an M-Send.req (MMS 1.2 encapsulation in WSP octets): the message headers, Content-Type
 * last, then the multipart body. A request that cannot be written (no recipient, no part, a
 * header too long) fails as CompositionFailed.
 */
class PduComposer {

    /**
     * Any require failure below ends up here, including an empty address or an out-of-range
     * uintvar. An exception with no message gets the fixed text.
     */
    fun encode(request: MmsSendRequest): EncodeResult = try {
        EncodedBytes(compose(request))
    } catch (e: IllegalArgumentException) {
        EncodeFailure(CompositionFailed(e.message ?: "M-Send.req could not be composed"))
    }

    private fun compose(request: MmsSendRequest): ByteArray {
        val to = request.groupedHeaders.list1.filterIsInstance<String>()
        val cc = request.groupedHeaders.list2.filterIsInstance<String>()
        val bcc = request.groupedHeaders.list3.filterIsInstance<String>()
        // Only String entries of the three grouped header lists count as recipients, and at least
        // one is needed across To, Cc and Bcc.
        require(to.size + cc.size + bcc.size > 0) { "M-Send.req has no recipient" }
        val parts = request.parts.filterIsInstance<MmsPart>()
        // Every entry must be an MmsPart. A list with even one other entry fails here rather than
        // having that entry dropped.
        require(parts.isNotEmpty() && parts.size == request.parts.size) { "M-Send.req needs MmsPart parts" }
        require(request.transactionId.isNotEmpty()) { "M-Send.req has no transaction ID" }

        val out = ByteArrayOutputStream()
        out.write(MESSAGE_TYPE)
        out.write(MESSAGE_TYPE_SEND_REQ)
        out.write(TRANSACTION_ID)
        writeTextString(out, request.transactionId.toByteArray(StandardCharsets.ISO_8859_1))
        out.write(MMS_VERSION)
        out.write(0x80 or MMS_VERSION_1_2)
        out.write(FROM)
        val from = request.from
        // Both forms of From are a value-length followed by a token. A null sender is length 1
        // plus the insert-address token. A known sender is built in its own buffer so that its
        // length can be counted before it is written.
        if (from == null) {
            // The MMSC fills in the sender's own number.
            out.write(1)
            out.write(INSERT_ADDRESS_TOKEN)
        } else {
            val value = ByteArrayOutputStream()
            value.write(ADDRESS_PRESENT_TOKEN)
            writeEncodedString(value, addressOf(from))
            writeValueLength(out, value.size())
            value.writeTo(out)
        }
        for ((field, addresses) in listOf(TO to to, CC to cc, BCC to bcc)) {
            for (address in addresses) {
                out.write(field)
                writeEncodedString(out, addressOf(address))
            }
        }
        request.subject?.takeIf { it.isNotEmpty() }?.let {
            out.write(SUBJECT)
            writeEncodedString(out, it)
        }
        out.write(MESSAGE_CLASS)
        out.write(MESSAGE_CLASS_PERSONAL)
        out.write(PRIORITY)
        out.write(PRIORITY_NORMAL)
        out.write(DELIVERY_REPORT)
        out.write(NO)
        out.write(READ_REPORT)
        out.write(NO)
        // The part count is written directly after the Content-Type value, so this must stay the
        // last header.
        out.write(CONTENT_TYPE)
        writeMessageContentType(out, parts)
        writeUintvar(out, parts.size.toLong())
        for (part in parts) {
            writePart(out, part)
        }
        return out.toByteArray()
    }

    /**
     * With a SMIL part the body is multipart/related starting at that part; without one it is
     * multipart/mixed.
     */
    private fun writeMessageContentType(out: ByteArrayOutputStream, parts: List<MmsPart>) {
        val smil = parts.firstOrNull { it.contentType.equals(SMIL_TYPE, ignoreCase = true) }
        if (smil == null) {
            out.write(0x80 or wellKnownIndex(MULTIPART_MIXED))
            return
        }
        val value = ByteArrayOutputStream()
        value.write(0x80 or wellKnownIndex(MULTIPART_RELATED))
        // The start parameter comes from the SMIL part's content ID, else its location, else its
        // name. Angle brackets are trimmed and then added once, so "smil.xml" and "<smil.xml>"
        // both become "<smil.xml>".
        val start = smil.contentId ?: smil.contentLocation ?: smil.name
        value.write(PARAM_START)
        writeTextString(value, "<${start.trim('<', '>')}>".toByteArray(StandardCharsets.US_ASCII))
        value.write(PARAM_TYPE)
        writeTextString(value, SMIL_TYPE.toByteArray(StandardCharsets.US_ASCII))
        // The related type with its parameters is a general form, so it needs a value-length
        // prefix counted from the buffer.
        writeValueLength(out, value.size())
        value.writeTo(out)
    }

    private fun writePart(out: ByteArrayOutputStream, part: MmsPart) {
        val headers = ByteArrayOutputStream()
        val type = ByteArrayOutputStream()
        val index = wellKnownIndex(part.contentType)
        if (index >= 0) {
            type.write(0x80 or index)
        } else {
            writeTextString(type, part.contentType.toByteArray(StandardCharsets.US_ASCII))
        }
        part.charset?.let {
            type.write(PARAM_CHARSET)
            writeInteger(type, it.toLong())
        }
        if (part.name.isNotEmpty()) {
            type.write(PARAM_NAME)
            writeTextString(type, part.name.toByteArray(StandardCharsets.UTF_8))
        }
        // A bare well-known type with no charset or name is a single short-integer octet and needs
        // no length. A type given as text, or one with parameters, is wrapped in a value-length.
        if (type.size() == 1 && index >= 0) {
            type.writeTo(headers)
        } else {
            writeValueLength(headers, type.size())
            type.writeTo(headers)
        }
        part.contentLocation?.let {
            headers.write(CONTENT_LOCATION)
            writeTextString(headers, it.toByteArray(StandardCharsets.UTF_8))
        }
        part.contentId?.let {
            // A quoted string: the quote octet, then "<id>" as text.
            headers.write(CONTENT_ID)
            headers.write('"'.code)
            // As with the start parameter, surrounding angle brackets are trimmed before "<" and
            // ">" are added, so the ID is never double-bracketed.
            val id = "<${it.trim('<', '>')}>".toByteArray(StandardCharsets.US_ASCII)
            headers.write(id)
            headers.write(0)
        }
        // Each part is written as header length, data length, headers, then data. The headers are
        // built in a separate buffer so their length is known before they are written.
        writeUintvar(out, headers.size().toLong())
        writeUintvar(out, part.data.size.toLong())
        headers.writeTo(out)
        out.write(part.data)
    }

    companion object {
        const val MESSAGE_TYPE = 0x8C
        const val MESSAGE_TYPE_SEND_REQ = 0x80
        const val TRANSACTION_ID = 0x98
        const val MMS_VERSION = 0x8D
        const val MMS_VERSION_1_2 = 0x12
        const val FROM = 0x89
        const val TO = 0x97
        const val CC = 0x82
        const val BCC = 0x81
        const val SUBJECT = 0x96
        const val MESSAGE_CLASS = 0x8A
        const val MESSAGE_CLASS_PERSONAL = 0x80
        const val PRIORITY = 0x8F
        const val PRIORITY_NORMAL = 0x81
        const val DELIVERY_REPORT = 0x86
        const val READ_REPORT = 0x90
        const val NO = 0x81
        const val CONTENT_TYPE = 0x84
        const val CONTENT_LOCATION = 0x8E
        const val CONTENT_ID = 0xC0
        const val ADDRESS_PRESENT_TOKEN = 0x80
        const val INSERT_ADDRESS_TOKEN = 0x81
        const val PARAM_CHARSET = 0x81
        const val PARAM_NAME = 0x85
        const val PARAM_TYPE = 0x89
        const val PARAM_START = 0x8A
        const val CHARSET_UTF_8 = 106
        const val SMIL_TYPE = "application/smil"
        const val MULTIPART_MIXED = "application/vnd.wap.multipart.mixed"
        const val MULTIPART_RELATED = "application/vnd.wap.multipart.related"

        /** A phone number without a type gets "/TYPE=PLMN"; e-mail addresses stay as they are. */
        fun addressOf(address: String): String {
            val value = address.trim()
            require(value.isNotEmpty()) { "M-Send.req address is empty" }
            // An address that already has a /TYPE= suffix, or contains '@', is kept as trimmed.
            // "12345" becomes "12345/TYPE=PLMN".
            return if (value.contains("/TYPE=") || value.contains('@')) value else "$value/TYPE=PLMN"
        }

        /**
         * indexOfFirst gives -1 when no entry matches. An index of 0x80 or more cannot fit a
         * short-integer, so it also becomes -1.
         */
        fun wellKnownIndex(contentType: String): Int =
            Base64Util.wellKnownMimeTypes.indexOfFirst { it.equals(contentType, ignoreCase = true) }
                .takeIf { it < 0x80 } ?: -1

        /** Text-string: a first octet of 0x80 or more is quoted with 0x7F; ends with 0. */
        fun writeTextString(out: ByteArrayOutputStream, bytes: ByteArray) {
            if (bytes.isNotEmpty() && (bytes[0].toInt() and 0xFF) >= 0x80) {
                out.write(0x7F)
            }
            out.write(bytes)
            out.write(0)
        }

        /** ASCII text as a plain text-string; other text as UTF-8 with its charset. */
        fun writeEncodedString(out: ByteArrayOutputStream, text: String) {
            // Empty text passes this check and writes only the terminator. For "é" the UTF-8 bytes
            // C3 A9 start at 0x80 or above, so the value is EA, 7F, C3, A9, 00, which is five
            // octets, and the output is 05 EA 7F C3 A9 00.
            if (text.all { it.code in 0x20..0x7E }) {
                writeTextString(out, text.toByteArray(StandardCharsets.US_ASCII))
                return
            }
            val value = ByteArrayOutputStream()
            writeInteger(value, CHARSET_UTF_8.toLong())
            writeTextString(value, text.toByteArray(StandardCharsets.UTF_8))
            writeValueLength(out, value.size())
            value.writeTo(out)
        }

        /** Short-integer below 128, otherwise long-integer (length octet, big-endian bytes). */
        fun writeInteger(out: ByteArrayOutputStream, value: Long) {
            require(value >= 0) { "Negative integer value" }
            // For 106 the output is the single octet EA. For 1000, rest shifts to 3 and then 0, so
            // two bytes are needed and the output is 02, 03, E8.
            if (value < 0x80) {
                out.write(0x80 or value.toInt())
                return
            }
            var bytes = 0
            var rest = value
            while (rest != 0L) {
                bytes++
                rest = rest ushr 8
            }
            out.write(bytes)
            for (shift in (bytes - 1) downTo 0) {
                out.write(((value ushr (shift * 8)) and 0xFF).toInt())
            }
        }

        /** Value-length: one octet below 31, otherwise 31 and a uintvar. */
        fun writeValueLength(out: ByteArrayOutputStream, length: Int) {
            // A length of 30 is the single octet 1E. A length of 40 is 1F followed by the uintvar
            // 28.
            if (length < 31) {
                out.write(length)
            } else {
                out.write(31)
                writeUintvar(out, length.toLong())
            }
        }

        /** Seven bits an octet, most significant first, the high bit set on all but the last. */
        fun writeUintvar(out: ByteArrayOutputStream, value: Long) {
            // At most five seven-bit groups are needed to hold 32 bits. For 300 the group count
            // stops at 2, giving 82 then 2C. Zero gives the single octet 00.
            require(value in 0..0xFFFFFFFFL) { "Uintvar out of range" }
            var groups = 1
            while (groups < 5 && value ushr (7 * groups) != 0L) {
                groups++
            }
            for (group in (groups - 1) downTo 0) {
                val bits = ((value ushr (7 * group)) and 0x7F).toInt()
                out.write(if (group == 0) bits else bits or 0x80)
            }
        }
    }
}
