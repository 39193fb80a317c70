/*
 * Reads one MMS part row from a provider cursor into display metadata, and stops on malformed rows
 * through rejectProviderRows, which does not return. Column indexes are resolved once, when the
 * object is built, so readPart needs a cursor with the same column layout, positioned on a row.
 * readPart checks the part ID, the owning message ID, the content type and the charset. It then
 * reads four capped metadata strings, passes them to checkPartMetadata, and collects truncation
 * issues. It chooses where the part body lives based on the content type.
 */
package app.mms2

import android.content.ContentUris
import android.database.Cursor
import android.provider.Telephony

internal class MmsPartCursorColumns(cursor: Cursor) {
    val idColumn = cursor.getRequiredColumnIndex(Telephony.Mms.Part._ID)
    val messageIdColumn = cursor.getRequiredColumnIndex(Telephony.Mms.Part.MSG_ID)
    val sequenceColumn = cursor.getRequiredColumnIndex(Telephony.Mms.Part.SEQ)
    /**
     * Type, name, filename, content ID and location are read by name from preview columns rather
     * than from the Telephony part columns, yet rejections still name the Telephony fields.
     */
    val typeColumn = cursor.getRequiredColumnIndex("jenna_part_type_preview")
    val nameColumn = cursor.getRequiredColumnIndex("jenna_part_name_preview")
    val charsetColumn = cursor.getRequiredColumnIndex(Telephony.Mms.Part.CHARSET)
    val filenameColumn = cursor.getRequiredColumnIndex("jenna_part_filename_preview")
    val contentIdColumn = cursor.getRequiredColumnIndex("jenna_part_content_id_preview")
    val locationColumn = cursor.getRequiredColumnIndex("jenna_part_location_preview")

    /**
     * Builds a part from the current row; messageId is the message the caller expects the part to
     * belong to, and it goes into every rejection.
     */
    fun readPart(cursor: Cursor, messageId: Long): DisplayPartRead {
        val id = cursor.readRequiredExactLong(
            column = idColumn,
            messageId = messageId,
            field = Telephony.Mms.Part._ID
        )
        // The ID must be above zero, because it is appended to the part content URI below.
        if (id <= 0L) {
            rejectProviderRows(
                providerRejectedRows(messageId, Telephony.Mms.Part._ID, "Required exact integer must be positive")
            )
        }
        val providerMessageId = cursor.readRequiredExactLong(
            column = messageIdColumn,
            messageId = messageId,
            field = Telephony.Mms.Part.MSG_ID
        )
        // A row that points at another message stops the read instead of being skipped.
        if (providerMessageId != messageId) {
            rejectProviderRows(
                providerRejectedRows(messageId, Telephony.Mms.Part.MSG_ID, "Part ID mismatched")
            )
        }
        // The type is read with a cap of 256; a capped but otherwise valid type is accepted and
        // only reported as an issue.
        val type = cursor.readTruncatedString(typeColumn, 256)
        // A null type rejects the row, and because rejectProviderRows does not return, contentType
        // is a non-null String from here on.
        val contentType = type.value ?: rejectProviderRows(
            providerRejectedRows(messageId, Telephony.Mms.Part.CONTENT_TYPE, "Type is null")
        )
        // Blank types and types containing a NUL character are rejected.
        if (contentType.isBlank() || '\u0000' in contentType) {
            rejectProviderRows(
                providerRejectedRows(messageId, Telephony.Mms.Part.CONTENT_TYPE, "Invalid type")
            )
        }
        // A null charset column stays null; otherwise the stored long must fit in Int, so
        // 4294967296 is rejected rather than wrapped by toInt.
        val charset = if (cursor.isNull(charsetColumn)) {
            null
        } else {
            val rawCharset = cursor.readRequiredExactLong(
                column = charsetColumn,
                messageId = messageId,
                field = Telephony.Mms.Part.CHARSET
            )
            if (rawCharset < Int.MIN_VALUE || rawCharset > Int.MAX_VALUE) {
                rejectProviderRows(
                    providerRejectedRows(messageId, Telephony.Mms.Part.CHARSET, "Required exact integer is out of range")
                )
            }
            rawCharset.toInt()
        }
        // Zero or negative charsets are rejected, while null passes.
        if (charset != null && charset <= 0) {
            rejectProviderRows(
                providerRejectedRows(messageId, Telephony.Mms.Part.CHARSET, "Invalid charset")
            )
        }
        val name = cursor.readTruncatedString(nameColumn, 256)
        val filename = cursor.readTruncatedString(filenameColumn, 256)
        val contentId = cursor.readTruncatedString(contentIdColumn, 256)
        val location = cursor.readTruncatedString(locationColumn, 256)
        // Each string is checked under the same short label that its truncation issue uses below.
        checkPartMetadata(messageId, "name", name.value)
        checkPartMetadata(messageId, "fn", filename.value)
        checkPartMetadata(messageId, "cid", contentId.value)
        checkPartMetadata(messageId, "cl", location.value)
        // The five capped reads go to addTruncationWarning in the order ct, name, fn, cid, cl, and
        // the resulting list is returned with the metadata instead of rejecting the row.
        val issues = buildList {
            addTruncationWarning(this, type, messageId, "ct")
            addTruncationWarning(this, name, messageId, "name")
            addTruncationWarning(this, filename, messageId, "fn")
            addTruncationWarning(this, contentId, messageId, "cid")
            addTruncationWarning(this, location, messageId, "cl")
        }
        // Plain text and SMIL parts get InlineText with null and false; every other type points at
        // the provider part URI, so ID 42 gives Telephony.Mms.Part.CONTENT_URI with 42 appended.
        val data = when (contentType) {
            "text/plain", "application/smil" -> InlineText<BinaryAttachment>(null, false)
            else -> ProviderBinary(ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, id))
        }
        // SEQ is read inside this constructor call, so any rejection of it comes after all other
        // checks.
        return DisplayPartRead(
            MmsPartMetadata(
                id = id,
                messageId = messageId,
                sequence = cursor.readRequiredInt(sequenceColumn, messageId, Telephony.Mms.Part.SEQ),
                contentType = contentType,
                charset = charset,
                name = name.value,
                filename = filename.value,
                contentId = contentId.value,
                location = location.value,
                data = data
            ),
            issues
        )
    }
}
