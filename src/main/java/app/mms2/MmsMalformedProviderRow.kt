package app.mms2

/** A provider row with a field that could not be represented. */
data class MmsMalformedProviderRow(
    val messageId: Long?,
    val field: String,
    val detail: String,
) : FailureResult
