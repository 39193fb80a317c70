package app.contacts.cache

/** The columns that hold a phone row's id, number and normalized number in one cursor shape. */
internal class ColumnNames(
    val idColumn: String,
    val addressColumn: String,
    val normalizedColumn: String,
)
