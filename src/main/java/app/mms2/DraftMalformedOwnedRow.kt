/*
 * Error value naming a message id, its faulty field and a detail.
 */
package app.mms2

data class DraftMalformedOwnedRow(
    val messageId: Long,
    val field: String,
    val detail: String,
) : DraftError
