/*
 * Validates and decodes MMS provider rows in which every value arrives as text. Scalars come as
 * canonical decimal strings under prefixed aliases. Text fields come as hex-encoded UTF-8 beside a
 * column naming the SQLite storage type. The two projections fix which columns a query returns;
 * callers then look up indexes by alias and convert the values. Any deviation throws
 * MalformedReportException, tagged with the report id when one is known. The integer readers are
 * layered: readOptionalLong parses, readOptionalInt narrows to Int, and the other readers add
 * presence or sign rules on top.
 */
package app.mms.receipts

import android.database.Cursor
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import app.mms2.MmsColumns
import app.provider.TypedColumn as ColumnPair
import app.text.hexValue

internal object MmsRowParser {
    /**
     * Scalar columns go through typeColumn so that columnIndex can find them by alias, while each
     * text field adds its paired MmsColumns entries for readHexEncodedText.
     */
    @JvmField
    val messageProjection = arrayOf(
        typeColumn("_id"),
        typeColumn("thread_id"),
        typeColumn("date"),
        typeColumn("msg_box"),
        typeColumn("read"),
        typeColumn("seen"),
        MmsColumns.MESSAGE_ID_BLOB,
        MmsColumns.MESSAGE_ID_TYPE,
        typeColumn("m_type"),
        typeColumn("v"),
        typeColumn("sub_id"),
        typeColumn("st"),
        typeColumn("read_status"),
        MmsColumns.TRANSACTION_ID_BLOB,
        MmsColumns.TRANSACTION_ID_TYPE,
        MmsColumns.CREATOR_BLOB,
        MmsColumns.CREATOR_TYPE,
    )

    @JvmField
    val headerProjection = arrayOf(
        typeColumn("_id"),
        typeColumn("thread_id"),
        typeColumn("m_type"),
        typeColumn("msg_box"),
        typeColumn("sub_id"),
        MmsColumns.MESSAGE_ID_BLOB,
        MmsColumns.MESSAGE_ID_TYPE,
    )

    // Projects a scalar column under its prefixed alias.
    private fun typeColumn(name: String): String =
        MmsColumns.typeColumn(name, "jenna_action_scalar_" + name)

    @JvmStatic
    fun readNonBlankText(cursor: Cursor, column: ColumnPair, reportMessageId: Long): String {
        val value = readHexEncodedText(
            cursor,
            column,
            reportMessageId,
            16384,
        )
        // The text must be present and made only of characters up to U+00FF.
        if (value.isNullOrBlank() || value.any { it.code > 0xFF }) {
            throw MalformedReportException(reportMessageId)
        }
        return value
    }

    @JvmStatic
    fun columnIndex(cursor: Cursor, name: String): Int =
        columnIndexOrThrow(cursor, "jenna_action_scalar_" + name)

    @JvmStatic
    fun readOptionalNonNegativeInt(cursor: Cursor, index: Int, reportMessageId: Long): Int? {
        val value = readOptionalInt(cursor, index, reportMessageId)
        return if (value == null) {
            null
        } else {
            // -1 stands for a missing value; anything lower is malformed.
            if (value < -1) {
                throw MalformedReportException(reportMessageId)
            }
            if (value >= 0) value else null
        }
    }

    @JvmStatic
    fun readPositiveLong(cursor: Cursor, index: Int, reportMessageId: Long?): Long {
        val value = readOptionalLong(cursor, index, reportMessageId)
        if (value == null) {
            throw MalformedReportException(reportMessageId)
        } else {
            // Zero and negative values are rejected just like an absent value, so the result is
            // always at least 1.
            if (value <= 0L) {
                throw MalformedReportException(reportMessageId)
            }
            return value
        }
    }

    // Reads a value stored as a hex string next to a column holding its SQLite type name.
    @JvmStatic
    fun readHexEncodedText(
        cursor: Cursor,
        column: ColumnPair,
        reportMessageId: Long,
        maxCodePoints: Int,
    ): String? {
        // The type cell must itself be a non-null string before its text is trusted as a type
        // name.
        if (cursor.isNull(column.typeIndex) || cursor.getType(column.typeIndex) != Cursor.FIELD_TYPE_STRING) {
            throw MalformedReportException(reportMessageId)
        }
        val type = cursor.getString(column.typeIndex)
        // A null value is accepted only when the type cell says "null", which keeps the two cells
        // consistent.
        if (cursor.isNull(column.valueIndex)) {
            if (type != "null") {
                throw MalformedReportException(reportMessageId)
            }
            return null
        }
        if (type != "text" ||
            cursor.getType(column.valueIndex) != Cursor.FIELD_TYPE_STRING
        ) {
            throw MalformedReportException(reportMessageId)
        }
        // Four bytes is the largest UTF-8 encoding of one code point, so 16384 code points allow
        // 65536 bytes.
        val maxBytes = maxCodePoints * 4
        val encoded: String = cursor.getString(column.valueIndex)
        // This bounds the allocation before decoding. For 16384 code points up to 131074 hex
        // characters pass this check, but they make 65537 bytes, which the exact check below
        // rejects.
        if (
            encoded.length % 2 != 0 ||
            encoded.length > (maxBytes + 1) * 2
        ) {
            throw MalformedReportException(reportMessageId)
        }
        // Each pair gives the high nibble first: for example, 4 and 15 give 4 shl 4 or 15, which
        // is 79.
        val bytes = ByteArray(encoded.length / 2) { index ->
            val high = encoded[index * 2].hexValue()
                ?: throw MalformedReportException(reportMessageId)
            val low = encoded[index * 2 + 1].hexValue()
                ?: throw MalformedReportException(reportMessageId)
            ((high shl 4) or low).toByte()
        }
        if (bytes.size > maxBytes) {
            throw MalformedReportException(reportMessageId)
        }
        // REPORT makes invalid UTF-8 throw instead of being replaced with U+FFFD, and that
        // exception becomes MalformedReportException.
        val decoded = try {
            val decoder: CharsetDecoder = StandardCharsets.UTF_8.newDecoder()
            val action = CodingErrorAction.REPORT
            decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (error: CharacterCodingException) {
            null
        } ?: throw MalformedReportException(reportMessageId)
        // Code points are counted, so a surrogate pair counts once; an embedded NUL is rejected
        // outright.
        if (decoded.codePointCount(0, decoded.length) > maxCodePoints || '\u0000' in decoded) {
            throw MalformedReportException(reportMessageId)
        }
        return decoded
    }

    @JvmStatic
    fun columnIndexOrThrow(cursor: Cursor, name: String): Int {
        val result = cursor.getColumnIndex(name)
        if (result < 0) {
            // A missing column belongs to no particular row, so no report id is attached.
            throw MalformedReportException(null)
        }
        return result
    }

    @JvmStatic
    fun readOptionalInt(cursor: Cursor, index: Int, reportMessageId: Long?): Int? {
        val value = readOptionalLong(cursor, index, reportMessageId)
        return if (value == null) {
            null
        } else {
            // Values outside the Int range throw instead of being truncated by toInt.
            if (value !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                throw MalformedReportException(reportMessageId)
            }
            value.toInt()
        }
    }

    // Integers are expected as canonical decimal text of at most 20 characters.
    @JvmStatic
    fun readOptionalLong(cursor: Cursor, index: Int, reportMessageId: Long?): Long? {
        // Twenty characters fit the longest Long, "-9223372036854775808". Because the text is
        // compared with the parsed value printed back, "007", "+5" and "-0" all parse but are
        // rejected.
        if (cursor.isNull(index)) {
            return null
        }
        if (cursor.getType(index) != Cursor.FIELD_TYPE_STRING) {
            throw MalformedReportException(reportMessageId)
        }
        // The null check above guarantees that getString returns a value here.
        val value = cursor.getString(index)!!
        if (value.isEmpty() || value.length > 20) {
            throw MalformedReportException(reportMessageId)
        }
        val parsed = value.toLongOrNull()
            ?: throw MalformedReportException(reportMessageId)
        if (value != parsed.toString()) {
            throw MalformedReportException(reportMessageId)
        }
        return parsed
    }

    @JvmStatic
    fun readInt(cursor: Cursor, index: Int, reportMessageId: Long?): Int =
        readOptionalInt(cursor, index, reportMessageId)
        ?: throw MalformedReportException(reportMessageId)
}
