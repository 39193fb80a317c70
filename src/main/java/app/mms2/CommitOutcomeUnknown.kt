/*
 * Failure result carrying a message id, an operation name and its causing exception.
 */
package app.mms2

public data class CommitOutcomeUnknown(
    val messageId: Long,
    val operation: String,
    val cause: Exception,
) : FailureResult
