package app.mms.receipts

/**
 * A failure reason pairing safeQuery's operation label with the exception it caught.
 */
internal data class Unexpected(
    val operation: String,
    val cause: Exception,
) : FailureReason
