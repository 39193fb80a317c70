package app.contacts.cache

/** The id, number and normalized-number columns of a contacts cursor (phone data or phone lookup). */
internal data class ColumnNames(val idColumn: String, val addressColumn: String, val normalizedColumn: String)
