/*
 * Prepared text draft: thread, recipients, text, SMIL, update time, size and attachments.
 */
package app.mms2

data class PreparedMmsTextDraft(
    val expectedThreadId: Long,
    val recipients: List<String>,
    val text: String,
    val smil: String,
    val updatedAtMillis: Long,
    val messageSizeBytes: Long,
    val attachments: List<MmsDraftAttachment>,
)
