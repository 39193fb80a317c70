package app.mms

// The records IssueStore reads back from its preferences: kind 0 keeps uncertain protocol
// outcomes, kind 1 the recorded recovery failures.

data class UncertainRecord(val messageId: Long, val recordedAtMillis: Long)

data class FailureRecord(val messageId: Long, val code: ErrorCode, val recordedAtMillis: Long)

/** A recorded recovery failure's reason, stored by name. */
enum class ErrorCode

/** The result of a write run under IssueStore's lock. */
sealed interface StoreResult

data class SuccessResult(val value: Any?) : StoreResult

object DefaultResult : StoreResult

data class FailedStoreResult(val label: String) : StoreResult
