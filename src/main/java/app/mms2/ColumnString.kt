package app.mms2

/** A provider text read to a bound: the kept value, and whether more was cut off. */
data class ColumnString(
    val value: String?,
    val truncated: Boolean,
)
