package recovery

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.draft.DeliveryIssueRepository
import app.draft.DispatchState
import app.draft.FailureCause
import app.draft.Operation
import app.draft.RecoveryStore
import app.draft.ResumeRequest
import app.draft.SuccessState
import app.mms2.OutboxCandidate
import app.mms3.MmsTransactionId
import com.lannerix.jennamessages.mms.outgoing.OutgoingMmsRecoveryWorker
import java.util.concurrent.TimeUnit
import mms.staging.ChangeEvent

/** What the outbox pass did with one outbox row. */
sealed interface CandidateOutcome

/** The row's operation is settled: its queued work has nothing left to do. */
data class CandidateReleased(val operation: Operation) : CandidateOutcome

/** The row had no operation and is now recorded as a delivery issue. */
data object CandidateSettled : CandidateOutcome

/** The row's operation is still being driven by its own work. */
data object CandidateSkipped : CandidateOutcome

/** The journal could not be read. */
data object CandidateRetryLater : CandidateOutcome

/** The delivery issue store refused the record. */
data object CandidateBlocked : CandidateOutcome

/** The stored outbox paging position. */
sealed interface StoredOutboxCursor

data object NoOutboxCursor : StoredOutboxCursor

data object InvalidOutboxCursor : StoredOutboxCursor

data class OutboxCursor(val messageId: Long) : StoredOutboxCursor

enum class OutboxRecoveryOutcome {
    COMPLETE,
    ROLE_LOST,
    RETRY,
}

/** The per-operation recovery work: OutgoingMmsRecoveryWorker run for one operation token. */
object OutgoingMmsWork {
    fun workName(operationToken: String): String = "outgoing-mms-operation-$operationToken"

    /** KEEP: work already queued or running for the token stays as it is. */
    internal fun resume(request: ResumeRequest, context: Context, operationToken: String) {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            workName(operationToken),
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<OutgoingMmsRecoveryWorker>()
                .setInputData(workDataOf("stable_operation_token" to operationToken))
                .setInitialDelay(request.delayMillis, TimeUnit.MILLISECONDS)
                .build(),
        )
    }

    fun cancel(context: Context, operationToken: String) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(workName(operationToken))
    }
}

/**
 * Matches one outbox row of this app against the journal. A row whose operation is settled is
 * released; a row no operation accounts for (its journal entry is gone) cannot be sent by anyone
 * and is recorded as a delivery issue; a row whose operation is still active is left to its work.
 */
internal object OutboxCandidateReconciler {
    suspend fun reconcile(
        candidate: OutboxCandidate,
        journal: RecoveryStore,
        deliveryIssues: DeliveryIssueRepository,
        callbackStore: ChangeEvent,
    ): CandidateOutcome {
        val state = journal.loadState() as? SuccessState ?: return CandidateRetryLater
        val operation = state.operations.filterIsInstance<Operation>().firstOrNull { it.messageId == candidate.messageId }
        if (operation != null) {
            return if (operation.state == DispatchState.COMPLETE) CandidateReleased(operation) else CandidateSkipped
        }
        val recorded = deliveryIssues.record(
            candidate.messageId,
            candidate.subscriptionId,
            MmsTransactionId(candidate.transactionId.toByteArray(Charsets.ISO_8859_1)),
            FailureCause.UNVERIFIED_PROVIDER_ORPHAN,
        )
        return if (recorded != null) CandidateSettled else CandidateBlocked
    }
}
