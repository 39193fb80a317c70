package app.draft

/** A journal mutation guarded by the operation revision it was computed from. */
interface ExpectedRevisionSource : JournalMutation {
    val expectedRevision: Long
}

/** What submitting an operation came to: access not ready, or the transport's result. */
internal sealed interface SubmitOutcomeResult

/** What a journal write did to an operation: updated, already applied, failed, rejected. */
internal sealed interface OperationResult

/** Where a handed-off send stands: awaiting its callback, or complete. */
internal sealed interface SendProgress

/** Why the outgoing MMS journal could not be read or written. */
internal typealias OutgoingMmsJournalFailure = StorageAction

/** What a journal read or write returned. */
internal sealed interface JournalResult

/** The channel state a rejected callback was in: its mailbox entry, or its registration. */
internal sealed interface ChannelState

/** Why recovery could not settle an outgoing operation. */
internal sealed interface RecoveryFailure

/** Why the exact outgoing message could not be rebuilt from its draft. */
internal sealed interface ExactMessageFailure

/** A result that only carries a detail line. */
internal sealed interface DetailedOutcome

/** What a routed draft comes to: send as SMS, send as MMS, or a failure. */
internal sealed interface SendOutcome

/** Why a routed draft cannot be sent (the routing failures, a subscription mismatch). */
interface SendFailure

/** The MMS a draft routed to MMS becomes. */
internal typealias MessagePartList = IssueStores.IssueStore

/** What looking up an operation found. */
internal interface LookupOutcome

/** A known operation of the journal. */
internal interface OperationLookup

/** What starting an operation did. */
interface OperationOutcome

/** The result of a journal read that failed or succeeded. */
internal sealed interface Outcome

/** What stopping a draft came to. */
internal sealed interface StopOutcome

/** The failure cause an outgoing operation records. */
typealias FailureCode = FailureCause
