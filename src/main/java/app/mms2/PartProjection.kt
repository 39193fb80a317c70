/*
 * Builds SQLite projection fragments for MMS part columns and checks decoded strings against size
 * limits. Each column gets two expressions: a capped hex dump of its bytes and its storage class
 * from typeof, both under a shared alias stem. fitsLimits then tests a decoded value against both
 * a code-point and a UTF-8 byte limit.
 */
package app.mms2

import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

object PartProjection {
    /**
     * The content type is capped at 1024 bytes; most other text columns get 16384.
     */
    val contentTypeHex = hexColumn("ct", 1024, "jenna_action_part_content_type")
    val nameHex = hexColumn("name", 16384, "jenna_action_part_name")
    val filenameHex = hexColumn("fn", 16384, "jenna_action_part_filename")
    val contentIdHex = hexColumn("cid", 16384, "jenna_action_part_content_id")
    val contentLocationHex = hexColumn("cl", 16384, "jenna_action_part_content_location")
    val contentDispositionHex = hexColumn("cd", 16384, "jenna_action_part_content_disposition")
    val contentTypeStartHex = hexColumn("ctt_s", 16384, "jenna_action_part_content_type_start")
    val contentTypeTypeHex = hexColumn("ctt_t", 16384, "jenna_action_part_content_type_type")
    /**
     * The data path column is capped at 4096 bytes and the text column below at 32768.
     */
    val dataPathHex = hexColumn("_data", 4096, "jenna_action_part_data_path")
    val textHex = hexColumn("text", 32768, "jenna_action_part_text")
    /**
     * These give each column's SQLite storage class (null, integer, real, text or blob) under the
     * alias stem plus "_storage_type".
     */
    val contentTypeStorage = typeofColumn("ct", "jenna_action_part_content_type")
    val nameStorage = typeofColumn("name", "jenna_action_part_name")
    val filenameStorage = typeofColumn("fn", "jenna_action_part_filename")
    val contentIdStorage = typeofColumn("cid", "jenna_action_part_content_id")
    val contentLocationStorage = typeofColumn("cl", "jenna_action_part_content_location")
    val contentDispositionStorage = typeofColumn("cd", "jenna_action_part_content_disposition")
    val contentTypeStartStorage = typeofColumn("ctt_s", "jenna_action_part_content_type_start")
    val contentTypeTypeStorage = typeofColumn("ctt_t", "jenna_action_part_content_type_type")
    val dataPathStorage = typeofColumn("_data", "jenna_action_part_data_path")
    val textStorage = typeofColumn("text", "jenna_action_part_text")

    /**
     * Returns true only if the value encodes as UTF-8 and stays within both limits; for example
     * "é" counts as 1 code point but 2 bytes.
     */
    fun fitsLimits(maxCodePoints: Int, maxBytes: Int, value: String): Boolean {
        val encoded = try {
            // REPORT makes unencodable input throw instead of being replaced, so a lone surrogate
            // is rejected rather than counted.
            StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(value))
                .remaining()
        } catch (e: CharacterCodingException) {
            // Failed encoding becomes null, which makes the check false.
            null
        }
        // Code points are counted, not chars, so an emoji (two chars) counts once, though it uses
        // 4 bytes.
        return encoded != null &&
            value.codePointCount(0, value.length) <= maxCodePoints &&
            encoded <= maxBytes
    }

    /** Hex of the column's first maxBytes + 1 bytes, or NULL. */
    private fun hexColumn(column: String, maxBytes: Int, alias: String): String {
        // Casting to BLOB makes substr count bytes; taking one byte past maxBytes lets an
        // over-limit value show up as maxBytes + 1 bytes, e.g. up to 1025 bytes, or 2050 hex
        // digits, for "ct".
        return "CASE WHEN $column IS NULL THEN NULL ELSE hex(substr(CAST($column AS BLOB),1,${maxBytes + 1})) END AS $alias"
    }

    private fun typeofColumn(column: String, alias: String): String {
        return "typeof($column) AS ${alias}_storage_type"
    }
}
