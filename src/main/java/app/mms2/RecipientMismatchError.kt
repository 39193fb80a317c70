package app.mms2

/** Why a promoted MMS draft no longer matches the thread it was promoted from. */
enum class DraftErrorReason {
    RECIPIENT_MISMATCH,
    FOREIGN_NEWEST,
    NEWEST_CHANGED,
    MALFORMED_NEWEST,
    PROMOTION_EVIDENCE_MISMATCH,
    PROMOTION_STATE_CONFLICT,
    TRANSACTION_IDENTITY_CONFLICT,
}

/**
 * The draft row [messageId] of thread [threadId] failed the promotion check for [errorReason]; it is
 * thrown by the promoter and carried as a draft error.
 */
class RecipientMismatchError(
    val threadId: Long,
    val messageId: Long,
    val errorReason: DraftErrorReason,
    detail: String,
) : IllegalStateException(detail), DraftError {
    val kind: DraftErrorReason get() = errorReason
}
