package app.sms

/** Result of an SMS store operation: the value, or the reason it failed. */
sealed interface SmsResult<out T>

data class ValueHolder<out T>(val value: T) : SmsResult<T>

data class Failure(val reason: PersistenceError) : SmsResult<Nothing>

/** Why an SMS store operation failed. */
sealed interface PersistenceError

object SecurityFailure : PersistenceError

data class Unexpected(val operation: String, val cause: Exception) : PersistenceError

data class ProviderRejected(val operation: String) : PersistenceError

object ProviderUnavailable : PersistenceError

object NullCursor : PersistenceError

data class UnexpectedRowCount(val operation: String, val count: Int) : PersistenceError

data class InvalidInput(val field: String) : PersistenceError

/** What persisting an incoming message did. */
sealed interface PersistOutcome

/** Rows changed by marking a thread read. */
data class MarkReadResult(val updated: Int, val threadId: Long)

/** The result of joining the parts of an incoming SMS. */
sealed interface QueryResult

object NoMessages : QueryResult

object MissingAddress : QueryResult

object MultipleSenders : QueryResult

object EmptyBody : QueryResult

object InvalidTimestamp : QueryResult

/** Result of writing a message's sent or delivery state. */
sealed interface DraftResult

data class StateWritten(val messageId: Long) : DraftResult

data class WriteFailure(val key: String, val reason: PersistenceError) : DraftResult

/** What handing an outgoing message to the outbox and the platform did. */
sealed interface ProcessOutcome

/** Why an outgoing message was refused before anything was written: the screen's send failures. */
typealias RejectionReason = messaging.SendFailure

/** Why the platform did not take an outgoing message. */
sealed interface DispatchFailureReason

sealed interface SendFailure : DispatchFailureReason

/** Result of checking a sent or delivered report's intent. */
sealed interface ValidationResult

/** Which report a part callback is: sent or delivered. */
enum class ProgressEvent { SENT, DELIVERED }

/** A message's parts state as its sent reports arrive. */
sealed interface PartsState

/** Every part was reported sent. */
data class CompletedState(val totalParts: Int) : PartsState

/** What SmsPartProgressStore did with a part callback. */
sealed interface StoreResult

/** What one part's sent report means for the message: Sent, FailedPartOutcome, Progress, … */
interface SendOutcome
