/*
 * Carries the identifiers needed to download one MMS message, while its text form hides the
 * transaction id and content location.
 */
package app.mms2

internal data class MmsDownloadCandidate(
    val messageId: Long,
    val threadId: Long,
    val transactionId: String,
    val contentLocation: String,
    val subscriptionId: Int,
) {
    /**
     * Equality and hashing from the data class still include both masked fields.
     */
    override fun toString(): String =
        "MmsDownloadCandidate(messageId=$messageId, threadId=$threadId, " +
            "transactionId=<redacted>, contentLocation=<redacted>, subscriptionId=$subscriptionId)"
}
