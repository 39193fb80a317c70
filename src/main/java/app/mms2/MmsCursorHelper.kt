/*
 * Reads and validates MMS provider rows. It supplies the column projections and then checks each
 * cursor value against them. The projections ask SQLite for three kinds of column: capped text
 * previews, byte copies sent as hex text next to their typeof() storage class, and scalar columns
 * under the "jenna_action_scalar_" alias prefix. A broken rule stops the read: fail throws
 * InvalidDraftException carrying a MmsMalformedProviderRow or other FailureResult, and reject
 * comes from the provider package. Display-only text is instead cut to a code-point limit and
 * reported as an MmsProviderRowIssue warning. Callers query with one of these projections, resolve
 * indexes by alias through getRequiredColumnIndex, getAliasedColumnIndex or storageColumns, and
 * only then call the readers.
 */
package app.mms2

import android.database.Cursor
import android.provider.Telephony
import app.mms2.MmsColumns as MmsProviderProjection
import app.collections.ContentValuesBuilder
import app.executors.MessagingUtils
import app.mms4.IntCharsetChecker
import app.provider.TypedColumn
import app.provider.reject
import app.text.hexValue
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

object MmsCursorHelper {

    /** The plain header columns CursorMapper reads. */
    val HEADER_PROJECTION = arrayOf(
        Telephony.Mms._ID,
        Telephony.Mms.THREAD_ID,
        Telephony.Mms.MESSAGE_TYPE,
        Telephony.Mms.MESSAGE_BOX,
        Telephony.Mms.DATE,
        Telephony.Mms.SUBJECT,
        Telephony.Mms.SUBSCRIPTION_ID,
        Telephony.Mms.MESSAGE_SIZE,
        Telephony.Mms.PRIORITY,
        Telephony.Mms.READ,
    )

    // Scalar columns are projected under the alias "jenna_action_scalar_" + column.
    val MESSAGE_PROJECTION = arrayOf(
        MmsProviderProjection.typeColumn("_id", "jenna_action_scalar_" + "_id"),
        MmsProviderProjection.typeColumn("thread_id", "jenna_action_scalar_" + "thread_id"),
        MmsProviderProjection.typeColumn("date", "jenna_action_scalar_" + "date"),
        MmsProviderProjection.typeColumn("date_sent", "jenna_action_scalar_" + "date_sent"),
        MmsProviderProjection.typeColumn("msg_box", "jenna_action_scalar_" + "msg_box"),
        MmsProviderProjection.typeColumn("read", "jenna_action_scalar_" + "read"),
        MmsProviderProjection.typeColumn("seen", "jenna_action_scalar_" + "seen"),
        MmsProviderProjection.MESSAGE_ID_BLOB,
        MmsProviderProjection.MESSAGE_ID_TYPE,
        MmsProviderProjection.SUBJECT_BLOB,
        MmsProviderProjection.SUBJECT_TYPE,
        MmsProviderProjection.typeColumn("sub_cs", "jenna_action_scalar_" + "sub_cs"),
        MmsProviderProjection.typeColumn("text_only", "jenna_action_scalar_" + "text_only"),
        MmsProviderProjection.CONTENT_TYPE_BLOB,
        MmsProviderProjection.CONTENT_TYPE_TYPE,
        MmsProviderProjection.CONTENT_LOCATION_BLOB,
        MmsProviderProjection.CONTENT_LOCATION_TYPE,
        MmsProviderProjection.typeColumn("exp", "jenna_action_scalar_" + "exp"),
        MmsProviderProjection.typeColumn("m_type", "jenna_action_scalar_" + "m_type"),
        MmsProviderProjection.typeColumn("v", "jenna_action_scalar_" + "v"),
        MmsProviderProjection.typeColumn("m_size", "jenna_action_scalar_" + "m_size"),
        MmsProviderProjection.typeColumn("st", "jenna_action_scalar_" + "st"),
        MmsProviderProjection.typeColumn("resp_st", "jenna_action_scalar_" + "resp_st"),
        MmsProviderProjection.TRANSACTION_ID_BLOB,
        MmsProviderProjection.TRANSACTION_ID_TYPE,
        MmsProviderProjection.typeColumn("retr_st", "jenna_action_scalar_" + "retr_st"),
        MmsProviderProjection.typeColumn("sub_id", "jenna_action_scalar_" + "sub_id"),
        MmsProviderProjection.CREATOR_BLOB,
        MmsProviderProjection.CREATOR_TYPE,
        MmsProviderProjection.MESSAGE_CLASS_BLOB,
        MmsProviderProjection.MESSAGE_CLASS_TYPE,
        MmsProviderProjection.typeColumn("pri", "jenna_action_scalar_" + "pri"),
        MmsProviderProjection.READ_REPORT,
        MmsProviderProjection.REPORT_ALLOWED,
        MmsProviderProjection.RETRIEVE_TEXT_BLOB,
        MmsProviderProjection.RETRIEVE_TEXT_TYPE,
        MmsProviderProjection.RETRIEVE_TEXT_CHARSET,
        MmsProviderProjection.READ_STATUS,
        MmsProviderProjection.CONTENT_CLASS,
        MmsProviderProjection.RESPONSE_TEXT_BLOB,
        MmsProviderProjection.RESPONSE_TEXT_TYPE,
        MmsProviderProjection.DELIVERY_TIME,
        MmsProviderProjection.DELIVERY_REPORT
    )

    /**
     * Four scalar columns only; read them back with getAliasedColumnIndex using the bare names
     * _id, thread_id, m_type and sub_id.
     */
    val THREAD_PROJECTION = arrayOf(
        MmsProviderProjection.typeColumn("_id", "jenna_action_scalar_" + "_id"),
        MmsProviderProjection.typeColumn("thread_id", "jenna_action_scalar_" + "thread_id"),
        MmsProviderProjection.typeColumn("m_type", "jenna_action_scalar_" + "m_type"),
        MmsProviderProjection.typeColumn("sub_id", "jenna_action_scalar_" + "sub_id")
    )

    /**
     * Same pattern as THREAD_PROJECTION, but with read and seen in place of thread_id and sub_id.
     */
    val STATUS_PROJECTION = arrayOf(
        MmsProviderProjection.typeColumn("_id", "jenna_action_scalar_" + "_id"),
        MmsProviderProjection.typeColumn("m_type", "jenna_action_scalar_" + "m_type"),
        MmsProviderProjection.typeColumn("read", "jenna_action_scalar_" + "read"),
        MmsProviderProjection.typeColumn("seen", "jenna_action_scalar_" + "seen")
    )

    /**
     * Bare column names without the alias prefix. They match the scalar entries of
     * MESSAGE_PROJECTION except resp_st and pri, which are left out.
     */
    val PLAIN_MESSAGE_COLUMNS = arrayOf(
        "_id",
        "thread_id",
        "date",
        "date_sent",
        "msg_box",
        "read",
        "seen",
        "sub_cs",
        "text_only",
        "exp",
        "m_type",
        "v",
        "m_size",
        "st",
        "retr_st",
        "sub_id"
    )

    /**
     * SQLite substr on text counts characters, so each preview carries at most 513, 257 or 4097
     * characters. Only that bounded prefix crosses the cursor, and readTruncatedString can cut it
     * further and flag the cut.
     */
    val MESSAGE_PREVIEW_PROJECTION = arrayOf(
        "_id",
        "substr(m_id,1,513) AS jenna_message_id_preview",
        "substr(sub,1,513) AS jenna_subject_preview",
        "substr(ct_t,1,257) AS jenna_root_type_preview",
        "substr(ct_l,1,4097) AS jenna_content_location_preview",
        "substr(tr_id,1,257) AS jenna_transaction_id_preview",
        "substr(creator,1,257) AS jenna_creator_preview"
    )

    init {
        // Evaluated during initialization; the result is not kept.
        getMessageProjection(false)
    }

    /**
     * Only address is capped. _id, msg_id, type and charset come back as stored.
     */
    val ADDRESS_PROJECTION = arrayOf(
        "_id",
        "msg_id",
        "substr(address,1,513) AS jenna_address_preview",
        "type",
        "charset"
    )

    /**
     * Text-like part fields are capped at 257 characters. chset, seq, mid and _id are returned
     * raw.
     */
    val PART_PROJECTION = arrayOf(
        "_id",
        "mid",
        "seq",
        "substr(ct,1,257) AS jenna_part_type_preview",
        "substr(name,1,257) AS jenna_part_name_preview",
        "chset",
        "substr(fn,1,257) AS jenna_part_filename_preview",
        "substr(cid,1,257) AS jenna_part_content_id_preview",
        "substr(cl,1,257) AS jenna_part_location_preview"
    )

    init {
        // Evaluated during initialization; the result is not kept.
        getPartProjection(false)
    }

    /**
     * Builds an address-row projection: scalar _id, msg_id, type and charset, plus a hex byte copy
     * of address paired with its storage class. Only the flag changes the result.
     */
    fun getMessageProjection(subscriptionIdSupported: Boolean): Array<String> {
        // Casting address to BLOB makes substr count bytes, so at most 2049 bytes come back as up
        // to 4098 hex digits. typeof() is taken on the uncast column, which keeps its real storage
        // class for readExactTextWithByteLimit. The CASE turns a NULL address into NULL instead of
        // an empty hex string.
        val projection = arrayListOf(
            MmsProviderProjection.typeColumn("_id", "jenna_action_scalar_" + "_id"),
            MmsProviderProjection.typeColumn("msg_id", "jenna_action_scalar_" + "msg_id"),
            "CASE WHEN address IS NULL THEN NULL ELSE hex(substr(CAST(address AS BLOB),1,2049)) END AS jenna_address_identity",
            "typeof(address) AS jenna_address_identity_storage_type",
            MmsProviderProjection.typeColumn("type", "jenna_action_scalar_" + "type"),
            MmsProviderProjection.typeColumn("charset", "jenna_action_scalar_" + "charset")
        )
        // sub_id is appended last, so its position varies with the flag. Readers must look it up
        // by alias rather than by position.
        if (subscriptionIdSupported)
            projection.add(MmsProviderProjection.typeColumn("sub_id", "jenna_action_scalar_" + "sub_id"))
        return projection.toTypedArray()
    }

    /**
     * Part-row projection: scalar _id, mid, seq and chset, plus a pair of PartProjection entries
     * (hex value and storage type) for each text-like field. An optional sub_id comes last.
     */
    fun getPartProjection(subscriptionIdSupported: Boolean): Array<String> {
        val projection = arrayListOf(
            MmsProviderProjection.typeColumn("_id", "jenna_action_scalar_" + "_id"),
            MmsProviderProjection.typeColumn("mid", "jenna_action_scalar_" + "mid"),
            MmsProviderProjection.typeColumn("seq", "jenna_action_scalar_" + "seq"),
            PartProjection.contentTypeHex,
            PartProjection.contentTypeStorage,
            PartProjection.nameHex,
            PartProjection.nameStorage,
            MmsProviderProjection.typeColumn("chset", "jenna_action_scalar_" + "chset"),
            PartProjection.filenameHex,
            PartProjection.filenameStorage,
            PartProjection.contentIdHex,
            PartProjection.contentIdStorage,
            PartProjection.contentLocationHex,
            PartProjection.contentLocationStorage,
            PartProjection.contentDispositionHex,
            PartProjection.contentDispositionStorage,
            PartProjection.contentTypeStartHex,
            PartProjection.contentTypeStartStorage,
            PartProjection.contentTypeTypeHex,
            PartProjection.contentTypeTypeStorage,
            PartProjection.dataPathHex,
            PartProjection.dataPathStorage,
            PartProjection.textHex,
            PartProjection.textStorage
        )
        if (subscriptionIdSupported)
            projection.add(MmsProviderProjection.typeColumn("sub_id", "jenna_action_scalar_" + "sub_id"))
        return projection.toTypedArray()
    }

    /**
     * Cursor.getColumnIndex returns -1 for a missing name. Failing here means a caller never
     * passes -1 on to a getter.
     */
    fun getRequiredColumnIndex(cursor: Cursor, aliasedColumn: String): Int {
        val index = cursor.getColumnIndex(aliasedColumn)
        if (index < 0) {
            fail(
                RejectedProviderOperation(
                    "MMS provider omitted column $aliasedColumn"
                )
            )
        }
        return index
    }

    /**
     * For example, "m_type" is looked up as "jenna_action_scalar_m_type".
     */
    fun getAliasedColumnIndex(cursor: Cursor, column: String): Int =
        getRequiredColumnIndex(cursor, "jenna_action_scalar_" + column)

    /**
     * Pairs a value column with the column named by adding "_storage_type". For example,
     * "jenna_address_identity" pairs with "jenna_address_identity_storage_type" from
     * getMessageProjection.
     */
    fun storageColumns(
        cursor: Cursor,
        column: String
    ): TypedColumn =
        TypedColumn(
            cursor,
            column,
            column + "_storage_type"
        )

    /**
     * isNull is checked first because getInt and getLong have no null result. Without the check, a
     * NULL would come back as a number instead of null.
     */
    fun readNullableInt(
        cursor: Cursor,
        columnIndex: Int
    ): Int? =
        if (cursor.isNull(columnIndex)) {
            null
        } else {
            cursor.getInt(columnIndex)
        }

    fun readNullableLong(
        cursor: Cursor,
        columnIndex: Int
    ): Long? =
        if (cursor.isNull(columnIndex)) {
            null
        } else {
            cursor.getLong(columnIndex)
        }

    /**
     * Only NULL is rejected, and the error names the given column. Any other stored type is handed
     * to getInt's own conversion.
     */
    fun readRequiredInt(
        cursor: Cursor,
        columnIndex: Int,
        messageId: Long?,
        column: String
    ): Int {
        if (cursor.isNull(columnIndex)) {
            fail(
                createFieldError(
                    messageId,
                    column,
                    "Required integer is null"
                )
            )
        }
        return cursor.getInt(columnIndex)
    }

    /**
     * The failure always names "_id", whatever column is read. Zero and negative values fail too,
     * so -1 gives "must be positive".
     */
    fun readRequiredPositiveLong(
        cursor: Cursor,
        columnIndex: Int,
        messageId: Long?
    ): Long {
        if (cursor.isNull(columnIndex)) {
            fail(
                createFieldError(
                    messageId,
                    "_id",
                    "Required integer is null"
                )
            )
        }

        val value = cursor.getLong(columnIndex)
        if (value <= 0L) {
            fail(
                createFieldError(
                    messageId,
                    "_id",
                    "Required integer must be positive"
                )
            )
        }
        return value
    }

    /**
     * NULL gives null, 0 and 1 map to false and true, and any other value fails. A stored 2, for
     * example, reports "Boolean column contains 2".
     */
    fun readBoolean(
        cursor: Cursor,
        columnIndex: Int,
        messageId: Long?,
        column: String
    ): Boolean? {
        if (cursor.isNull(columnIndex)) {
            return null
        }

        return when (val value = cursor.getInt(columnIndex)) {
            0 -> false
            1 -> true
            else -> fail(
                createFieldError(
                    messageId,
                    column,
                    "Boolean column contains " +
                            value
                )
            )
        }
    }

    /**
     * Combines readExactLong with two extra rules: the value must be present and it must be above
     * zero. Both failures are reported against "_id".
     */
    fun readRequiredExactId(
        cursor: Cursor,
        columnIndex: Int,
        messageId: Long?
    ): Long {
        val value = readExactLong(
            cursor,
            columnIndex,
            messageId,
            "_id"
        ) ?: fail(
            createFieldError(
                messageId,
                "_id",
                "Required exact integer is absent"
            )
        )
        if (value <= 0L) {
            fail(
                createFieldError(
                    messageId,
                    "_id",
                    "Required exact integer must be positive"
                )
            )
        }
        return value
    }

    /**
     * Same as readExactInt, except that NULL fails instead of returning null.
     */
    fun readRequiredExactInt(
        cursor: Cursor,
        columnIndex: Int,
        messageId: Long?,
        column: String
    ): Int =
        readExactInt(
            cursor,
            columnIndex,
            messageId,
            column
        ) ?: fail(
            createFieldError(
                messageId,
                column,
                "Required exact integer is absent"
            )
        )

    /**
     * Runs the value through the exact-text and Int range checks first, then allows only 0 or 1.
     * NULL stays null.
     */
    fun readExactBoolean(
        cursor: Cursor,
        columnIndex: Int,
        messageId: Long?,
        column: String
    ): Boolean? =
        when (
            val value = readExactInt(
                cursor,
                columnIndex,
                messageId,
                column
            )
        ) {
            null -> null
            0 -> false
            1 -> true
            else -> fail(
                createFieldError(
                    messageId,
                    column,
                    "Exact boolean must be 0 or 1"
                )
            )
        }

    /**
     * Expects the integer as decimal text, not a native INTEGER. NULL gives null. The text must be
     * 1 to 20 characters, must parse as a Long, and must print back identically. "42" gives 42;
     * "042" parses but fails the canonical check.
     */
    fun readExactLong(
        cursor: Cursor,
        columnIndex: Int,
        messageId: Long?,
        column: String
    ): Long? {
        if (cursor.isNull(columnIndex)) {
            return null
        }
        // A native INTEGER, REAL or BLOB in this column fails as mistyped. Only the text form is
        // accepted.
        if (cursor.getType(columnIndex) != Cursor.FIELD_TYPE_STRING) {
            fail(
                createFieldError(
                    messageId,
                    column,
                    "Bounded integer proof is mistyped"
                )
            )
        }

        val text = cursor.getString(columnIndex)
        // Twenty characters is just enough for "-9223372036854775808", the longest Long. Anything
        // longer is refused before parsing.
        if (text.isEmpty() || text.length > 20) {
            fail(
                createFieldError(
                    messageId,
                    column,
                    "Bounded integer proof is malformed"
                )
            )
        }

        // toLongOrNull gives null for non-digits and for values past the Long range, such as
        // "9223372036854775808". Both cases fail here.
        val value = text.toLongOrNull()
            ?: fail(
                createFieldError(
                    messageId,
                    column,
                    "Provider value is not an exact integer"
                )
            )
        // Rejects forms that parse but print back differently, such as "+7", "007" or "-0".
        if (text != value.toString()) {
            fail(
                createFieldError(
                    messageId,
                    column,
                    "Provider integer proof is not canonical"
                )
            )
        }
        return value
    }

    /**
     * The counterpart of readExactLong: it needs a native INTEGER and no text form. NULL or any
     * other storage type fails.
     */
    fun readRequiredExactLong(
        cursor: Cursor,
        columnIndex: Int,
        messageId: Long?,
        column: String
    ): Long {
        if (
            cursor.isNull(columnIndex) ||
            cursor.getType(columnIndex) != Cursor.FIELD_TYPE_INTEGER
        ) {
            fail(
                createFieldError(
                    messageId,
                    column,
                    "Required exact integer is absent or mistyped"
                )
            )
        }
        return cursor.getLong(columnIndex)
    }

    fun readExactInt(
        cursor: Cursor,
        columnIndex: Int,
        messageId: Long?,
        column: String
    ): Int? {
        val value = readExactLong(
            cursor,
            columnIndex,
            messageId,
            column
        ) ?: return null

        // Narrows the value to Int only inside the Int range. For example, "2147483648" parses as
        // a Long but fails here.
        return if (
            value in Int.MIN_VALUE.toLong()..
            Int.MAX_VALUE.toLong()
        ) {
            value.toInt()
        } else {
            fail(
                createFieldError(
                    messageId,
                    column,
                    "Exact integer is out of range"
                )
            )
        }
    }

    /**
     * Returns the value cut to at most maximumCodePoints code points, with a flag that is set only
     * when something was dropped. NULL gives a null value that is not truncated.
     */
    fun readTruncatedString(
        cursor: Cursor,
        columnIndex: Int,
        maximumCodePoints: Int
    ): ColumnString {
        val value = if (cursor.isNull(columnIndex)) {
            null
        } else {
            cursor.getString(columnIndex)
        }
        // The check runs after the cursor read and before the null return. A limit of zero or less
        // therefore throws IllegalArgumentException even for a NULL cell.
        require(maximumCodePoints > 0) {
            "maximumCodePoints must be positive"
        }
        if (value == null) {
            return ColumnString(
                value = null,
                truncated = false
            )
        }

        var codePoints = 0
        var index = 0
        // Steps by whole code points, so a surrogate pair counts once. With a limit of 2 and
        // "a😀b", index ends at 3 of 4, giving "a😀" with truncated true.
        while (
            index < value.length &&
            codePoints < maximumCodePoints
        ) {
            index += Character.charCount(
                value.codePointAt(index)
            )
            codePoints += 1
        }

        return if (index == value.length) {
            ColumnString(
                value = value,
                truncated = false
            )
        } else {
            ColumnString(
                value = value.substring(0, index),
                truncated = true
            )
        }
    }

    /**
     * Allows 4 bytes per code point, the most UTF-8 uses. A limit of 256 code points gives 1024
     * bytes.
     */
    fun readExactText(
        cursor: Cursor,
        column: TypedColumn,
        messageId: Long,
        field: String,
        maximumCodePoints: Int
    ): String? =
        readExactTextWithByteLimit(
            cursor = cursor,
            column = column,
            messageId = messageId,
            field = field,
            maximumCodePoints = maximumCodePoints,
            maximumBytes =
            maximumCodePoints * 4
        )

    /**
     * Reads a hex byte copy together with its typeof() storage column. The storage must be "null"
     * with a NULL value, or "text" with a text value. The hex is decoded, checked against
     * maximumBytes, decoded strictly as UTF-8, then checked for code-point count and NUL. Every
     * failure goes through reject.
     */
    fun readExactTextWithByteLimit(
        cursor: Cursor,
        column: TypedColumn,
        messageId: Long,
        field: String,
        maximumCodePoints: Int,
        maximumBytes: Int
    ): String? {
        if (
            cursor.isNull(column.storageTypeIndex) ||
            cursor.getType(column.storageTypeIndex) !=
            Cursor.FIELD_TYPE_STRING
        ) {
            reject(
                messageId,
                field,
                "Provider exact storage proof is malformed"
            )
        }

        // SQLite typeof() yields "null", "integer", "real", "text" or "blob". A NULL value is
        // accepted only together with "null".
        val storageType = cursor.getString(column.storageTypeIndex)
        if (cursor.isNull(column.valueIndex)) {
            if (storageType != "null") {
                reject(
                    messageId,
                    field,
                    "Provider exact value was hidden"
                )
            }
            return null
        }
        // Only values stored as text pass; integer, real or blob storage is rejected even though
        // the hex copy exists.
        if (
            storageType != "text" ||
            cursor.getType(column.valueIndex) !=
            Cursor.FIELD_TYPE_STRING
        ) {
            reject(
                messageId,
                field,
                "Provider exact value is not text"
            )
        }

        val encodedHex = cursor.getString(column.valueIndex)
        // Allows one byte beyond the limit so that an over-long value reaches the byte-bound
        // check. With maximumBytes 4, 10 hex digits pass here and decode to 5 bytes, which are
        // then rejected. 12 digits fail here as malformed.
        if (
            encodedHex.length % 2 != 0 ||
            encodedHex.length > (maximumBytes + 1) * 2
        ) {
            reject(
                messageId,
                field,
                "Provider exact byte projection is malformed"
            )
        }

        // Each pair of digits becomes one byte: the high digit shifted four bits left, ORed with
        // the low digit. Digit values 4 and 1 give 65. A character with no hex value rejects the
        // whole value.
        val encodedBytes = ByteArray(encodedHex.length / 2) { index ->
            val high = encodedHex[index * 2].hexValue()
                ?: reject(
                    messageId,
                    field,
                    "Provider exact byte projection is malformed"
                )
            val low = encodedHex[index * 2 + 1].hexValue()
                ?: reject(
                    messageId,
                    field,
                    "Provider exact byte projection is malformed"
                )
            ((high shl 4) or low).toByte()
        }
        if (encodedBytes.size > maximumBytes) {
            reject(
                messageId,
                field,
                "Provider exact value exceeds its byte bound"
            )
        }
        // REPORT makes bad input throw instead of being replaced. A lone 0xC3 byte, for example,
        // ends in the malformed UTF-8 rejection.
        val value = try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(encodedBytes))
                .toString()
        } catch (e: CharacterCodingException) {
            null
        }
            ?: reject(
                messageId,
                field,
                "Provider exact value is malformed UTF-8"
            )
        // The byte check alone can let through more code points than allowed. A value of 8
        // one-byte characters passes a 32-byte bound but fails a limit of 5 code points. An
        // embedded NUL also fails.
        val exactCodePoints =
            value.codePointCount(0, value.length)
        if (
            exactCodePoints > maximumCodePoints ||
            value.contains('\u0000')
        ) {
            reject(
                messageId,
                field,
                "Provider exact value exceeds its exact bound"
            )
        }
        return value
    }

    /**
     * null and NUL-free strings pass. Any NUL character rejects the field.
     */
    fun checkPartMetadata(
        messageId: Long,
        field: String,
        value: String?
    ) {
        if (value?.contains('\u0000') == true) {
            reject(
                messageId,
                field,
                "Part metadata contains NUL"
            )
        }
    }

    /**
     * Two or more rows fail with the actual count, one row is returned, and zero rows give null.
     */
    fun <T> requireSingle(
        result: ContentValuesBuilder<T>,
        operation: String
    ): T? {
        if (result.count() > 1) {
            fail(
                UnexpectedProviderResult(
                    operation = operation,
                    actualRows = result.count()
                )
            )
        }
        return result.singleOrNull()
    }

    /**
     * The detail text is always the same; only the row id, the column and the kind vary.
     */
    fun createDisplayWarning(
        messageId: Long,
        column: String,
        errorKind: ProviderRowError
    ): MmsProviderRowIssue =
        MmsProviderRowIssue(
            messageId = messageId,
            field = column,
            detail =
                "A bounded provider display value is unavailable",
            kind = errorKind
        )

    /**
     * Adds a warning only when the value was cut. An untouched value leaves the issues unchanged.
     */
    fun addTruncationWarning(
        issues: ContentValuesBuilder<MmsProviderRowIssue>,
        value: ColumnString,
        messageId: Long,
        column: String
    ) {
        if (value.truncated) {
            issues.add(
                createDisplayWarning(
                    messageId = messageId,
                    column = column,
                    errorKind =
                        ProviderRowError.DISPLAY_VALUE_TRUNCATED
                )
            )
        }
    }

    /**
     * Order of checks: the literal "insert-address-token" comes first, and its reason depends on
     * whether the role is FROM. Next is the missing-charset path, then the charset check, then
     * MessagingUtils.parseAddress. Every outcome is returned, never thrown.
     */
    fun parseAddress(
        role: AddressHeaderField,
        rawAddress: String,
        charset: Int?
    ): ProviderAddressDecodeResult {
        if (rawAddress == "insert-address-token") {
            return ProviderAddressDecodeResult(
                address = null,
                unresolvedReason =
                    if (role == AddressHeaderField.FROM) {
                        AddressErrorKind
                            .INSERT_ADDRESS_TOKEN
                    } else {
                        AddressErrorKind
                            .RECIPIENT_INSERT_ADDRESS_TOKEN
                    },
                addressType = null
            )
        }

        // With no charset, or charset 0, only characters from space to '~' are allowed. A tab or
        // "Ü" gives MISSING_CHARSET before any parsing.
        if (charset == null || charset == 0) {
            for (character in rawAddress) {
                if (
                    character < ' ' ||
                    character.code >= 0x7f
                ) {
                    return ProviderAddressDecodeResult(
                        address = null,
                        unresolvedReason =
                            AddressErrorKind.MISSING_CHARSET,
                        addressType = null
                    )
                }
            }

            return when (val parsed = MessagingUtils.parseAddress(rawAddress)) {
                is InvalidAddress -> ProviderAddressDecodeResult(
                    address = null,
                    unresolvedReason =
                        AddressErrorKind
                            .MALFORMED_BYTES_OR_ADDRESS,
                    addressType = null
                )

                is Normalized -> ProviderAddressDecodeResult(
                    address = parsed.value,
                    unresolvedReason = null,
                    addressType = parsed.addressType
                )
            }
        }

        // Only an UnsupportedEncodingException from the check changes the outcome, to
        // UNSUPPORTED_CHARSET. Otherwise the raw address is parsed as in the branch above.
        try {
            IntCharsetChecker.check(charset)
        } catch (e: UnsupportedEncodingException) {
            return ProviderAddressDecodeResult(
                address = null,
                unresolvedReason =
                    AddressErrorKind.UNSUPPORTED_CHARSET,
                addressType = null
            )
        }

        return when (
            val parsed = MessagingUtils.parseAddress(rawAddress)
        ) {
            is InvalidAddress -> ProviderAddressDecodeResult(
                address = null,
                unresolvedReason =
                    AddressErrorKind
                        .MALFORMED_BYTES_OR_ADDRESS,
                addressType = null
            )

            is Normalized -> ProviderAddressDecodeResult(
                address = parsed.value,
                unresolvedReason = null,
                addressType = parsed.addressType
            )
        }
    }

    /**
     * Maps 137, 151, 130 and 129 to FROM, TO, CC and BCC. Any other code fails, naming the "type"
     * field.
     */
    fun toAddressRole(
        addressType: Int,
        messageId: Long
    ): AddressHeaderField =
        when (addressType) {
            137 ->
                AddressHeaderField.FROM

            151 ->
                AddressHeaderField.TO

            130 ->
                AddressHeaderField.CC

            129 ->
                AddressHeaderField.BCC

            else -> fail(
                createFieldError(
                    messageId,
                    "type",
                    "Unsupported address type $addressType"
                )
            )
        }

    /**
     * messageId may be null for failures raised before the row's id has been read.
     */
    fun createFieldError(
        messageId: Long?,
        field: String,
        detail: String
    ): MmsMalformedProviderRow =
        MmsMalformedProviderRow(
            messageId = messageId,
            field = field,
            detail = detail
        )

    /**
     * Returns Nothing, so callers can use it after ?: or as a when branch in place of a value.
     */
    fun fail(reason: FailureResult): Nothing =
        throw InvalidDraftException(reason)
}
