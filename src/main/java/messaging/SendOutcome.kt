package messaging

/**
 * How the shadow SMS row of a direct MMS queued for sending was cleaned up (Queued.shadowCleanup):
 * delivered, skipped or pending still send; dropped or failed mark the message failed.
 */
sealed interface SendOutcome

object Delivered : SendOutcome

object CleanupSkipped : SendOutcome

object Pending : SendOutcome

object Dropped : SendOutcome

/** The cleanup threw [cause]. */
data class CleanupFailed(val cause: Throwable) : SendOutcome
