/*
 * Holds the header columns of one MMS message read from a provider row: the message id, thread id
 * and date are always present, and every other column may be null.
 */
package app.mms2

/**
 * As a data class, two rows are equal only when every one of these columns matches.
 */
internal data class MmsTextDraftHeaderRow(
    val messageId: Long,
    val threadId: Long,
    val dateSeconds: Long,
    val dateSentSeconds: Long?,
    val messageBox: Int?,
    val read: Int?,
    val seen: Int?,
    val messageType: Int?,
    val transactionId: String?,
    val subscriptionId: Int?,
    val subject: String?,
    val subjectCharset: Int?,
    val protocolMessageId: String?,
    val contentType: String?,
    val contentLocation: String?,
    val expirySeconds: Long?,
    val textOnly: Int?,
    val messageClass: String?,
    val mmsVersion: Int?,
    val messageSizeBytes: Long?,
    val priority: Int?,
    val readReport: Int?,
    val reportAllowed: Int?,
    val status: Int?,
    val responseStatus: Int?,
    val retrieveStatus: Int?,
    val retrieveText: String?,
    val retrieveTextCharset: Int?,
    val readStatus: Int?,
    val contentClass: Int?,
    val deliveryReport: Int?,
    val deliveryTimeSeconds: Long?,
    val responseText: String?,
    val creator: String?,
    val locked: Int?,
)
