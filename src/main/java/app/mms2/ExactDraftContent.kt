/*
 * Data record holding draft text, a Long message size, and an untyped attachment list.
 */
package app.mms2

data class ExactDraftContent(
    val text: String,
    val messageSizeBytes: Long,
    val attachments: ArrayList<Any>,
)
