/*
 * Bundles the values for writing one retrieved MMS: its header fields, subject, caller addresses,
 * part drafts, size and status.
 */
package app.mms2

internal data class PreparedRetrieveWrite(
    val transactionId: String,
    val messageId: String?,
    val timestampMillis: Long,
    val contentType: String,
    val sender: String?,
    val subjectValue: MmsWriteSubject,
    val addresses: List<CallerAddress>,
    val parts: List<PersistablePartDraft>,
    val messageSizeBytes: Long,
    val textOnly: Boolean,
    val retrieveStatus: Int?,
)
