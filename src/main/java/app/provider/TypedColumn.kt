package app.provider

import android.database.Cursor
import app.mms2.InvalidDraftException
import app.mms2.MmsMalformedProviderRow

/**
 * A hex-projected provider value and the companion column holding its SQLite storage type
 * (MmsColumns.blobColumn / typeofColumn), resolved once from the cursor.
 */
class TypedColumn(cursor: Cursor, valueColumn: String, storageTypeColumn: String) {
    val valueIndex: Int = cursor.getColumnIndexOrThrow(valueColumn)
    val storageTypeIndex: Int = cursor.getColumnIndexOrThrow(storageTypeColumn)

    /** The report readers' form: the value's alias, its storage type under alias + "_storage_type". */
    constructor(cursor: Cursor, alias: String, kind: Int) : this(cursor, alias, alias + "_storage_type")

    /** The report readers name the storage type column so. */
    val typeIndex: Int get() = storageTypeIndex
}

/** Never returns: the row's field cannot be represented. */
fun reject(messageId: Long?, field: String, detail: String): Nothing =
    throw InvalidDraftException(MmsMalformedProviderRow(messageId, field, detail))
