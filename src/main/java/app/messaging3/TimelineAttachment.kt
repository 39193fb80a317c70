package app.messaging3

/** A non-text MMS part shown under a timeline message: its index, part id, MIME type and name. */
data class TimelineAttachment(
    val index: Int,
    val partId: Long,
    val mimeType: String,
    val displayName: String?,
)
