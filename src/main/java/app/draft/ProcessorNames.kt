package app.draft

/*
 * OutgoingMmsProcessor names the journal's mutations, results and failures otherwise than their own
 * classes do; each alias below pairs a processor name with the class of the same shape and role.
 */

/** A change the outgoing journal applies to one operation, guarded by the revision it was computed from. */
interface JournalMutation

/** The journal's record of one outgoing MMS operation (AwaitingCallback, Found, … carry it as Operation). */
typealias OutgoingMmsOperation = Operation

// Journal mutations.
typealias Abandon = AbortBeforeSubmission
typealias ScheduleRetry = RecordPreSubmitFailure
typealias ResumeAfterRetry = ResetForRetry
internal typealias RecordStaged = StageInfo
typealias ConfirmCallbackRegistered = RegisterCallback
typealias BeginDispatch = ClaimDispatch
typealias RecordCallbackOutcome = RecordCallback
typealias FailUncertain = MarkSubmissionUncertain
typealias CompleteCleanup = CleanupComplete
typealias ConfirmIssueRecorded = UncertaintyPersisted
typealias ConfirmIssueCleared = ProviderFinalized

// Why an operation failed.
typealias LocalFailure = Local
typealias TransportFailure = Platform

// What a journal mutation did.
internal typealias MutationResult = OperationResult
internal typealias MutationApplied = UpdatedResult
internal typealias MutationAlreadyApplied = AlreadyAppliedResult
internal typealias MutationFailed = FailedResult
internal typealias MutationRefused = RejectedResult

/** Why the journal refused a mutation: the operation's revision moved on, or its state does not take it. */
typealias RejectionReason = ConflictMarker

/** The operation the mutation names is no longer in the journal. */
internal data object MutationTargetMissing : OperationResult

// What looking an operation up found.
internal typealias OperationFound = Found
internal typealias LookupFailed = FailedWithReasonOutcome

/** No operation of the journal has the id. */
internal data object OperationNotFound : LookupOutcome

// What one processing pass came to.
internal typealias ProcessingResult = SendProgress
internal typealias OperationCompleted = Complete
typealias TerminalOutcome = DeliveryStatus

/** How an outgoing operation ended, as its removal reports it. */
enum class DeliveryStatus {
    /** The MMSC accepted the message. */
    SENT,
    /** The MMSC answered with a rejecting response status. */
    FAILED_BY_MMSC,
    /** The message never reached the platform. */
    FAILED_BEFORE_SUBMISSION,
    /** Whether the platform submitted the message is unknown. */
    SUBMISSION_UNCERTAIN,
}

// Why a processing pass could not go on.
internal typealias Problem = RecoveryFailure
internal typealias CleanupProblem = CleanupFailure
internal typealias CompositionProblem = CodecFailure
internal typealias DraftStoreProblem = DraftPromotionFailure
internal typealias InconsistencyProblem = InvalidDurableStateFailure
internal typealias JournalProblem = JournalFailure

/** The journal refused a mutation for [reason]. */
internal data class MutationProblem(val reason: RejectionReason) : RecoveryFailure

/** The final PDU is [size] bytes, over the carrier's [limit]. */
internal data class OversizedPduProblem(val size: Int, val limit: Int) : RecoveryFailure

/** The promoted provider message no longer matches its durable PDU evidence. */
internal data class PromotedPduProblem(val detail: String) : RecoveryFailure

/** Journal, delivery issue store or callback mailbox was not ready. */
internal data object StoresUnavailable : RecoveryFailure

/** The delivery issue store was offline. */
internal data object IssueStoreUnavailable : RecoveryFailure

/** The delivery issue store refused the issue, or held a newer one. */
internal data object IssueNotRecorded : RecoveryFailure

/** The processor's pass ended with [operation] (when there is one) refused for [problem]. */
internal data class OperationRejected(val operation: Operation?, val problem: Problem) : SendProgress

/** The pass moved [operation] on; its next step runs on the next pass. */
internal data class OperationAdvanced(val operation: Operation) : SendProgress

/** [operation]'s delivery issue [issue] is recorded. */
internal data class IssueRecorded(val operation: Operation, val issue: OutgoingMmsDeliveryIssue) : SendProgress

/** What a recorded transport callback says of the send: unusable, or failed on the platform. */
interface ObservableHolder

/** The callback cannot be applied as a send result, for [failure]. */
data class CallbackUnusable(val failure: Local) : ObservableHolder

/** The platform reported the send failed: [failure] holds its code and HTTP status. */
data class CallbackTransportFailed(val failure: Platform) : ObservableHolder
