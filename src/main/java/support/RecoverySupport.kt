/*
 * Prepares and runs outgoing MMS recovery in three parts: prepareRecovery reads the journal
 * notice, quarantines corrupt delivery issues and scans the callback mailbox; reconcileCallbacks
 * walks the delivered callbacks and hands each still-unacknowledged one to a reconcile function,
 * which is CallbackReconciler.reconcilePersistedCallback in the shape its signature takes;
 * reconcileOperation maps one operation's journal state to the next recovery step.
 * CallbackReconciler reads and settles operations through MmsTransportCallbackProcessor's journal
 * and clock, and acknowledges callbacks in its own SharedPrefsCallbackStore. A callback is
 * acknowledged only after it is applied or its orphan is recorded, so a failed step leaves it for
 * a later pass.
 */
package support

import android.content.Context
import app.draft.DeliveryIssueRepository
import app.draft.DispatchState
import app.draft.FailureCause
import app.draft.IssueLoadFailed
import app.draft.LoadSuccess
import app.draft.LoadedIssues
import app.draft.OperationAwaitingCallback
import app.draft.OperationInFlight
import app.draft.OperationNeedsSweep
import app.draft.OperationRestartable
import app.draft.OperationResumable
import app.draft.OperationTerminal
import app.draft.OperationUnknown
import app.draft.OutgoingMmsJournalCorruptionNotice
import app.draft.RecoveryStore
import app.draft.ResumeRequest
import app.draft.StageStepOutcome
import app.draft.WaitingForRetry
import app.mms3.MmsTransactionId
import com.lannerix.jennamessages.mms.MmsTransportCallbackProcessor
import com.lannerix.jennamessages.mms.MmsTransportCallbackProcessor.CallbackSettlement
import mms.staging.CallbackOperation
import mms.staging.CallbackRecordHealth
import mms.staging.LoadOutcome
import mms.staging.LoadSucceeded
import mms.staging.MmsTransportCallbackIdentity
import mms.staging.ParsedMmsTransportCallback
import mms.staging.RecordLoaded
import mms.staging.SharedPrefsCallbackStore
import mms.staging.TerminalRecord

/** The steps OutgoingMmsRecoveryWorker runs: preparing the stores, the mailbox pass, one operation. */
internal object RecoverySupport {
    fun callbackReconciler(context: Context): CallbackReconciler = CallbackReconciler(context)

    /**
     * Reads the notices that gate the outbox pass and quarantines corrupt delivery issues. Null when
     * the worker was stopped or a store could not be read.
     */
    suspend fun prepareRecovery(
        journal: RecoveryStore,
        deliveryIssues: DeliveryIssueRepository,
        callbackStore: SharedPrefsCallbackStore,
        isStopped: () -> Boolean,
    ): RecoveryPreparation? {
        // Checked before any store is touched, and again at 722 after the reads, so a stop during
        // the scans still yields null.
        if (isStopped()) return null
        val journalNotice = (journal.loadCorruptionNotice() as? LoadSuccess ?: return null).notice
        val scan = when (val loaded = deliveryIssues.scanSafely()) {
            is LoadedIssues -> loaded.scan
            IssueLoadFailed -> return null
        }
        // A failed write of the scanned issues ends preparation, so the outbox pass never runs on
        // a scan that was not saved.
        if (!deliveryIssues.persistIssues(scan)) return null
        val records = callbackStore.scanRecords() as? LoadSucceeded ?: return null
        if (isStopped()) return null
        return RecoveryPreparation(
            journalNotice = journalNotice,
            deliveryIssueNotice = scan.corruptions.isNotEmpty() || scan.unaddressableCorruptionDetected,
            callbackRecordHealth = callbackStore.readState(),
            // An outgoing callback the platform delivered without the correlation its dispatch
            // registered cannot be tied to a provider row.
            uncorrelatedTerminalNotice = records.records.any {
                // Only outgoing terminal records count here; a terminal record of another
                // operation without a correlation does not raise the notice.
                it is TerminalRecord && it.identity.operation == CallbackOperation.OUTGOING_MESSAGE && it.outgoingCorrelation == null
            },
        )
    }

    /**
     * Applies each delivered callback still unacknowledged when reloaded. Callbacks whose operation
     * the journal no longer has are returned as orphans; a callback that could not be applied
     * stops the pass from counting as done.
     */
    suspend fun reconcileCallbacks(
        records: List<*>,
        reconcile: suspend (TerminalRecord) -> CallbackReconciliation,
        load: suspend (MmsTransportCallbackIdentity) -> LoadOutcome,
    ): CallbackSweep {
        val orphaned = ArrayList<OrphanedCallback>()
        var succeeded = true
        // The records are reloaded one by one because an earlier reconcile in this loop may
        // already have acknowledged a record listed here.
        for (record in records.filterIsInstance<TerminalRecord>()) {
            val current = when (val loaded = load(record.identity)) {
                is RecordLoaded -> loaded.record as? TerminalRecord
                else -> {
                    // A record that cannot be reloaded is skipped but marks the sweep as not
                    // succeeded.
                    succeeded = false
                    null
                }
            }
            if (current == null || current.acknowledgedAtMillis != null) continue
            when (val result = reconcile(current)) {
                CallbackReconciliation.Applied -> Unit
                is CallbackReconciliation.Orphaned -> result.operationToken?.let { orphaned += OrphanedCallback(it) }
                CallbackReconciliation.NotApplied -> succeeded = false
            }
        }
        // canContinue and succeeded always carry the same value here.
        return CallbackSweep(orphaned, canContinue = succeeded, succeeded = succeeded)
    }
}

internal data class RecoveryPreparation(
    val journalNotice: OutgoingMmsJournalCorruptionNotice?,
    val deliveryIssueNotice: Boolean,
    val callbackRecordHealth: CallbackRecordHealth,
    val uncorrelatedTerminalNotice: Boolean,
)

internal data class OrphanedCallback(val operationToken: String)

/**
 * Result of reconcileCallbacks: both flags are false when any record failed to load or was
 * NotApplied.
 */
internal data class CallbackSweep(
    val orphanedCallbacks: List<OrphanedCallback>,
    val canContinue: Boolean,
    val succeeded: Boolean,
)

internal sealed interface CallbackReconciliation {
    data object Applied : CallbackReconciliation
    /**
     * The token is null when the orphaned callback carried no outgoing correlation.
     */
    data class Orphaned(val operationToken: String?) : CallbackReconciliation
    data object NotApplied : CallbackReconciliation
}

/** Settles outgoing operations from the journal and the callback mailbox. */
internal class CallbackReconciler(context: Context) {
    private val appContext = context.applicationContext
    private val processor = MmsTransportCallbackProcessor(appContext)
    private val mailbox = SharedPrefsCallbackStore(appContext)

    /**
     * Where the operation stands, after finishing what recovery alone can finish: a journaled
     * settlement, or a dispatch whose callback window has passed.
     */
    suspend fun reconcileOperation(operationToken: String): StageStepOutcome {
        // The operation is read under its token through the processor's journal, the same journal
        // that finish and timeOut write.
        val operation = processor.journal.find(operationToken) ?: return OperationUnknown
        val now = processor.clock()
        return when (operation.state) {
            DispatchState.COMPLETE -> OperationTerminal
            DispatchState.FINALIZE_SENT_PENDING, DispatchState.FINALIZE_FAILED_PENDING -> {
                // A settlement already recorded in the journal is carried out here without waiting
                // for any callback.
                processor.finish(operation)
                OperationTerminal
            }
            DispatchState.DISPATCHING -> OperationInFlight
            // Example: with a dispatch timestamp t and a window W, a check at t+W or later times
            // the operation out; at t+W-1 it still awaits its callback.
            DispatchState.DISPATCHED ->
                if (now - operation.timestamp >= MmsTransportCallbackProcessor.CALLBACK_WINDOW_MILLIS) {
                    processor.timeOut(operation)
                    OperationTerminal
                } else {
                    OperationAwaitingCallback
                }
            DispatchState.PRE_SUBMIT_RETRY_WAIT -> {
                // A missing retry time counts as due now, so the operation is restartable at once.
                val retryAt = operation.retryAtMillis ?: now
                if (now >= retryAt) OperationRestartable(ResumeRequest(0L)) else WaitingForRetry(operation, retryAt)
            }
            DispatchState.SUBMISSION_UNCERTAIN, DispatchState.CLEANUP_PENDING -> OperationNeedsSweep
            // The when has no else branch, so a new DispatchState value needs its own branch here.
            DispatchState.PROMOTION_PENDING, DispatchState.OUTBOX_READY, DispatchState.PDU_STAGED,
            DispatchState.CALLBACK_REGISTERED,
            -> OperationResumable(ResumeRequest(0L))
        }
    }

    /**
     * Applies one delivered outgoing callback and acknowledges it. A callback no operation owns is
     * recorded as a delivery issue for the row its correlation names, then acknowledged.
     */
    suspend fun reconcilePersistedCallback(record: TerminalRecord): CallbackReconciliation {
        // Any other operation is NotApplied, which also marks the sweep that called this as not
        // succeeded.
        if (record.identity.operation != CallbackOperation.OUTGOING_MESSAGE) return CallbackReconciliation.NotApplied
        val outcome = record.outcome
        val settlement = processor.process(
            ParsedMmsTransportCallback(
                record.identity,
                outcome.rawResultCode,
                outcome.httpStatusCode,
                outcome.sendConfEvidence,
                outcome.metadataIssue,
            ),
        )
        return when (settlement) {
            is CallbackSettlement.JournalUnavailable -> CallbackReconciliation.NotApplied
            CallbackSettlement.Orphan -> {
                val correlation = record.outgoingCorrelation
                if (correlation != null) {
                    // The issue is recorded before the acknowledgement: if the record returns
                    // null, the callback stays unacknowledged and NotApplied is returned.
                    DeliveryIssueRepository(appContext).record(
                        correlation.providerOutboxId,
                        correlation.subscriptionId,
                        MmsTransactionId(correlation.expectedTransactionId.copyRawBytes()),
                        FailureCause.ORPHAN_CALLBACK_JOURNAL_UNAVAILABLE,
                    ) ?: return CallbackReconciliation.NotApplied
                }
                // Reached for an orphan without a correlation too, which is acknowledged with no
                // issue recorded.
                mailbox.acknowledge(record.identity)
                CallbackReconciliation.Orphaned(correlation?.stableOperationToken)
            }
            else -> {
                // Every settlement other than JournalUnavailable and Orphan counts as applied and
                // is acknowledged.
                mailbox.acknowledge(record.identity)
                CallbackReconciliation.Applied
            }
        }
    }
}
