package mms.staging

/** The callback store's own steps, named in its failures. */
enum class CallbackStoreOperation {
    LOAD,
    ACKNOWLEDGE,
    RECORD,
    QUARANTINE,
    PRUNE,
}

/** Why a staging or callback store step failed. */
interface FailureCause

/** A store step whose write was not committed. */
internal data class OperationFailure(val operation: CallbackStoreOperation) : FailureCause

/** What a quarantined callback entry is filed under. */
interface QuarantineMarker

/** A corrupt entry whose key names no token. */
data object ServiceRequest : QuarantineMarker

/** Why a stored callback entry was quarantined. */
enum class ConversationRepository {
    INVALID_RECORD_KEY,
    MALFORMED_RECORD,
    NON_STRING_VALUE,
}

internal data class RecordFailure(val handle: QuarantineMarker, val cause: ConversationRepository)

internal sealed interface LoadOutcome

internal sealed interface LoadResult

internal data class LoadFailed(val cause: FailureCause) : LoadOutcome, LoadResult

internal data class RecordLoaded(val record: ParsedRecord?) : LoadOutcome

internal data class LoadSucceeded(val records: List<ParsedRecord>, val failures: List<RecordFailure>) : LoadResult

internal sealed interface AcknowledgementOutcome

internal data class AckFailed(val cause: FailureCause) : AcknowledgementOutcome

internal data object LookupBlockedByCorruption : AcknowledgementOutcome

internal data object MissingAck : AcknowledgementOutcome

internal data class AckSucceeded(val shouldDeleteFiles: Boolean) : AcknowledgementOutcome

internal data object AckPersistenceFailed : AcknowledgementOutcome

/** Whether the store's bookkeeping can be trusted: corrupt entries, or only odd metadata. */
enum class CallbackRecordHealth {
    Healthy,
    Degraded,
    Corrupted,
}

interface SaveResult

interface CallbackStoreOutcome : SaveResult

/** A callback whose M-Send.conf evidence does not fit its owner: only outgoing messages carry one. */
data object Outcome

internal data class SaveRejected(val reason: Outcome) : SaveResult

internal data class SaveSucceeded(val outcome: MmsTransportCallbackOutcome) : SaveResult

internal sealed interface PruneResult

internal data class PruneFailed(val cause: FailureCause) : PruneResult

internal data class PruneSucceeded(val report: CallbackPruneReport) : PruneResult

/** How long an expected callback is kept: the outgoing callback window, 24 hours. */
internal object CallbackRetention {
    const val TTL_MILLIS = 86_400_000L
}

/** The stored corruption notice: first and last time seen, and how many entries. */
internal data class CorruptionNotice(val firstRecordedAtMillis: Long, val lastRecordedAtMillis: Long, val count: Long)
