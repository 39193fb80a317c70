package app.mms2

/** A provider row with a field that could not be represented. */
data class MmsMalformedProviderRow(
    val messageId: Long?,
    val field: String,
    val detail: String,
) : FailureResult {
    /** The same problem as a display issue of the message (SuspendCandidateLoader records it so). */
    fun toTextItem(): MmsProviderRowIssue = MmsProviderRowIssue(messageId, field, detail)
}
