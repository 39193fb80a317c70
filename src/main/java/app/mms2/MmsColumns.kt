/*
 * Builds SQL select expressions and a matching size check for MMS provider columns. Text-like
 * columns get a pair of expressions: one that returns a bounded prefix of the raw bytes as hex,
 * and one that returns the SQLite storage type. Numeric-like columns get one expression that gives
 * integers as text and any other non-null value as its type name. All of these are computed once
 * as aliased strings when the object is first used. fitsLimit checks a Kotlin string against the
 * same per-column byte limits, using the same multiplier.
 */
package app.mms2

import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

public object MmsColumns {
    private const val MAX_MMS_STRING_BYTES: Int = 4096
    private const val MAX_SUBJECT_BYTES: Int = 16384
    private const val MAX_SMALL_BYTES: Int = 256
    /**
     * Multiplies each byte limit, both in the SQL prefix length of blobColumn and in the UTF-8
     * bound of fitsLimit.
     */
    private const val HEX_BYTES_PER_INPUT_BYTE: Int = 4

    public val MESSAGE_ID_BLOB: String =
        blobColumn(MAX_SUBJECT_BYTES, "m_id", "jenna_action_message_id")
    public val SUBJECT_BLOB: String =
        blobColumn(MAX_SUBJECT_BYTES, "sub", "jenna_action_subject")
    public val CONTENT_TYPE_BLOB: String =
        blobColumn(MAX_SUBJECT_BYTES, "ct_t", "jenna_action_content_type")
    public val CONTENT_LOCATION_BLOB: String = blobColumn(
        MAX_MMS_STRING_BYTES,
        "ct_l",
        "jenna_action_content_location",
    )
    public val TRANSACTION_ID_BLOB: String =
        blobColumn(MAX_SMALL_BYTES, "tr_id", "jenna_action_transaction_id")
    public val CREATOR_BLOB: String =
        blobColumn(MAX_SMALL_BYTES, "creator", "jenna_action_creator")
    public val MESSAGE_CLASS_BLOB: String =
        blobColumn(MAX_SUBJECT_BYTES, "m_cls", "jenna_action_message_class")
    /**
     * With a limit of 1, substr reads 1 * 4 + 1 = 5 bytes, so only a very short prefix of these
     * columns is fetched.
     */
    public val RETRIEVE_TEXT_BLOB: String =
        blobColumn(1, "retr_txt", "jenna_action_retrieve_text")
    public val RESPONSE_TEXT_BLOB: String =
        blobColumn(1, "resp_txt", "jenna_action_response_text")

    /**
     * Each storage-type column is aliased as its blob alias plus "_storage_type", so a row carries
     * both the hex bytes and the SQLite type of the same column.
     */
    public val MESSAGE_ID_TYPE: String =
        typeofColumn("m_id", "jenna_action_message_id")
    public val SUBJECT_TYPE: String = typeofColumn("sub", "jenna_action_subject")
    public val CONTENT_TYPE_TYPE: String = typeofColumn("ct_t", "jenna_action_content_type")
    public val CONTENT_LOCATION_TYPE: String = typeofColumn(
        "ct_l",
        "jenna_action_content_location",
    )
    public val TRANSACTION_ID_TYPE: String = typeofColumn(
        "tr_id",
        "jenna_action_transaction_id",
    )
    public val CREATOR_TYPE: String = typeofColumn("creator", "jenna_action_creator")
    public val MESSAGE_CLASS_TYPE: String = typeofColumn(
        "m_cls",
        "jenna_action_message_class",
    )
    public val RETRIEVE_TEXT_TYPE: String = typeofColumn(
        "retr_txt",
        "jenna_action_retrieve_text",
    )
    public val RESPONSE_TEXT_TYPE: String = typeofColumn(
        "resp_txt",
        "jenna_action_response_text",
    )

    /**
     * These columns use typeColumn, so a stored integer such as 1 comes back as the text "1",
     * while a text or real value comes back only as "text" or "real".
     */
    public val READ_REPORT: String = typeColumn("rr", "jenna_action_read_report")
    public val REPORT_ALLOWED: String = typeColumn("rpt_a", "jenna_action_report_allowed")
    public val RETRIEVE_TEXT_CHARSET: String = typeColumn(
        "retr_txt_cs",
        "jenna_action_retrieve_text_charset",
    )
    public val READ_STATUS: String = typeColumn("read_status", "jenna_action_read_status")
    public val CONTENT_CLASS: String = typeColumn("ct_cls", "jenna_action_content_class")
    public val DELIVERY_TIME: String = typeColumn("d_tm", "jenna_action_delivery_time")
    public val DELIVERY_REPORT: String =
        typeColumn("d_rpt", "jenna_action_delivery_report")

    public fun fitsLimit(maxChars: Int, value: String): Boolean {
        val encodedLength = try {
            Charsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(value))
                .remaining()
        } catch (error: CharacterCodingException) {
            null
        }
        // Both a code-point bound and a byte bound must hold, and strings that fail strict
        // encoding are rejected. Example: "é" with maxChars 1 is 1 code point and 2 UTF-8 bytes; 1
        // <= 1 and 2 <= 4, so the result is true.
        return encodedLength != null &&
            value.codePointCount(0, value.length) <= maxChars &&
            encodedLength <= maxChars * HEX_BYTES_PER_INPUT_BYTE
    }

    // Reads one byte past the limit so oversized values can be told apart.
    public fun blobColumn(maxBytes: Int, column: String, alias: String): String =
        "CASE WHEN $column IS NULL THEN NULL ELSE hex(substr(CAST($column AS BLOB),1," +
            "${maxBytes * HEX_BYTES_PER_INPUT_BYTE + 1})) END AS $alias"

    // Integers come back as text, any other non-null value as its storage type name.
    public fun typeColumn(column: String, alias: String): String =
        "CASE WHEN $column IS NULL THEN NULL WHEN typeof($column) = 'integer' THEN CAST($column AS TEXT) ELSE typeof($column) END AS $alias"

    /**
     * There is no NULL branch here, because SQLite's typeof returns 'null' for a NULL value.
     */
    public fun typeofColumn(column: String, alias: String): String =
        "typeof($column) AS ${alias}_storage_type"
}
