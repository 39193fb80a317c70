/*
 * Error value naming an operation, an optional message id, and its exception.
 */
package app.mms2

data class DraftCommitOutcomeUnknown(
    val messageId: Long?,
    val operation: String,
    val cause: Exception,
) : DraftError
