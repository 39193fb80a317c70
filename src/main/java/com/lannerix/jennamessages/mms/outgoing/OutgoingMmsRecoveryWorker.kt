/*
 * Recovers outgoing MMS sends as a WorkManager coroutine worker. With a valid operation token it
 * reconciles that single operation and then cancels, resumes or reschedules its work. Without a
 * token it runs a sweep: it reconciles staged callback records and prepares recovery state. While
 * the default SMS role is held and the notice gate allows it, it walks one page of the app's MMS
 * outbox, newest first, then prunes the journal. Progress is kept as a message-id cursor in the
 * "outgoing_mms_recovery" preferences, and follow-up runs go through two unique work names, so
 * repeated scheduling does not pile up workers.
 */
package com.lannerix.jennamessages.mms.outgoing

import callbacks.CallbackStoreFailure
import callbacks.CallbackStoreUnavailable
import mms.staging.LoadedRecords
import mms.staging.OperationToken
import mms.staging.SharedPrefsCallbackStore
import mms.staging.ChangeEvent as TransportCallbackStore

import app.mms.IncomingMmsScheduler

import notices.RecoveryNoticeGate

import app.mms2.MmsProviderStore
import app.mms2.readOutboxPage
import app.mms2.runProviderQuery
import provider.ProviderAccessDenied
import provider.ProviderFailure
import provider.ProviderResults
import provider.ProviderSuccess

import recovery.CandidateBlocked
import recovery.CandidateReleased
import recovery.CandidateRetryLater
import recovery.CandidateSettled
import recovery.CandidateSkipped
import app.draft.DeliveryIssueRepository
import recovery.InvalidOutboxCursor
import app.draft.FailureReport
import recovery.NoOutboxCursor
import app.draft.OperationAwaitingCallback
import app.draft.OperationInFlight
import app.draft.OperationNeedsSweep
import app.draft.OperationRestartable
import app.draft.OperationResumable
import app.draft.OperationTerminal
import app.draft.OperationUnknown
import recovery.OutboxCandidateReconciler
import recovery.OutboxCursor
import recovery.OutboxRecoveryOutcome
import app.draft.RecoveryStore as OutgoingMmsJournal
import recovery.OutgoingMmsWork
import app.draft.WaitingForRetry

import role.DefaultSmsRoleHeld
import role.DefaultSmsRoleMonitor

import support.RecoverySupport

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Input without a token starts the sweep; input with a token recovers only that operation.
 */
class OutgoingMmsRecoveryWorker(
    appContext: Context,
    parameters: WorkerParameters
) : CoroutineWorker(appContext, parameters) {

    override suspend fun doWork(): Result {
        // A missing token key selects the sweep rather than failing.
        val rawToken = inputData.getString("stable_operation_token") ?: return runWithoutToken()
        // A token that is present but fails validation returns failure, so WorkManager never
        // retries it.
        val operationToken =
            rawToken.takeIf { OperationToken.isValid(it) } ?: return Result.failure()
        return runWithToken(operationToken)
    }

    /**
     * Every outcome except WaitingForRetry ends in success, because the follow-up is handed to
     * other work instead of relying on this worker being retried.
     */
    suspend fun runWithToken(operationToken: String): Result {
        val context = applicationContext
        val reconciler = RecoverySupport.callbackReconciler(context)
        return when (val outcome = reconciler.reconcileOperation(operationToken)) {
            is OperationTerminal,
            is OperationUnknown -> {
                // A terminal or unknown operation has nothing left to do, so any work still tied
                // to its token is cancelled.
                OutgoingMmsWork.cancel(context, operationToken)
                Result.success()
            }
            is OperationResumable -> {
                OutgoingMmsWork.resume(outcome.request, context, operationToken)
                Result.success()
            }
            is OperationRestartable -> {
                // A restartable operation is handed to the same resume call as a resumable one.
                OutgoingMmsWork.resume(outcome.request, context, operationToken)
                Result.success()
            }
            is OperationInFlight -> Result.success()
            is OperationAwaitingCallback -> Result.success()
            is OperationNeedsSweep -> {
                // Schedules both this worker's tokenless sweep and the incoming MMS recovery
                // sweep.
                scheduleRecoveryWork(context)
                IncomingMmsScheduler.enqueueRecoverySweep(context)
                Result.success()
            }
            is WaitingForRetry -> retryResult()
        }
    }

    /**
     * The steps run in a fixed order: staged callbacks first, then preparation, then the outbox
     * pass, then pruning. A failure in either of the first two returns the capped retry before any
     * outbox work starts.
     */
    suspend fun runWithoutToken(): Result {
        val context = applicationContext
        val roleMonitor = DefaultSmsRoleMonitor(context)
        val journal = OutgoingMmsJournal(context.applicationContext)
        val deliveryIssues = DeliveryIssueRepository(context.applicationContext)
        val callbackStore = SharedPrefsCallbackStore(context)
        if (!loadStagedRecords(callbackStore)) {
            return retryResult()
        }
        // The isStopped lambda lets preparation check whether WorkManager has stopped this worker.
        // A null result means preparation could not finish.
        val preparation = RecoverySupport.prepareRecovery(
            journal,
            deliveryIssues,
            callbackStore
        ) { isStopped } ?: return retryResult()
        // Without the default SMS role the outbox pass is skipped, but the journal is still
        // pruned.
        if (roleMonitor.currentStatus() == DefaultSmsRoleHeld) {
            // The outbox pass only runs while none of the notices block it.
            val outcome = if (RecoveryNoticeGate.allowsOutboxRecovery(
                    preparation.journalNotice,
                    preparation.deliveryIssueNotice,
                    preparation.callbackRecordHealth,
                    preparation.uncorrelatedTerminalNotice
                )
            ) {
                recoverOutbox(roleMonitor, journal, deliveryIssues, callbackStore)
            } else {
                null
            }
            when (outcome) {
                // A null outcome means the notice gate blocked the pass. It falls through to
                // pruning, just as a complete pass does.
                null, OutboxRecoveryOutcome.COMPLETE -> Unit
                // Losing the role ends the run successfully without pruning the journal.
                OutboxRecoveryOutcome.ROLE_LOST -> return Result.success()
                OutboxRecoveryOutcome.RETRY -> return retryResult()
            }
        }
        // A prune failure is retried through the same attempt cap.
        return if (journal.prune() is FailureReport) retryResult() else Result.success()
    }

    /**
     * Handles at most one provider page per call and checks the role again before starting, before
     * each message, on a blocked message and before committing the cursor.
     */
    private suspend fun recoverOutbox(
        roleMonitor: DefaultSmsRoleMonitor,
        journal: OutgoingMmsJournal,
        deliveryIssues: DeliveryIssueRepository,
        callbackStore: TransportCallbackStore
    ): OutboxRecoveryOutcome {
        val context = applicationContext
        if (roleMonitor.currentStatus() != DefaultSmsRoleHeld) {
            return OutboxRecoveryOutcome.ROLE_LOST
        }
        val prefs = context.getSharedPreferences("outgoing_mms_recovery", Context.MODE_PRIVATE)
        // Reading through prefs.all lets a value of the wrong type be seen as invalid instead of
        // making getLong throw. A stored 0 or -3 is also invalid.
        val rawCursor = prefs.all[KEY_BEFORE_MESSAGE_ID]
        val storedCursor = when (rawCursor) {
            null -> NoOutboxCursor
            is Long -> if (rawCursor > 0L) OutboxCursor(rawCursor) else InvalidOutboxCursor
            else -> InvalidOutboxCursor
        }
        val startCursor: Long? = when (storedCursor) {
            NoOutboxCursor -> null
            is OutboxCursor -> storedCursor.messageId
            InvalidOutboxCursor -> {
                // An invalid cursor is removed so paging restarts from the newest message. If the
                // removal cannot be committed, the pass retries.
                if (!prefs.edit().remove(KEY_BEFORE_MESSAGE_ID).commit()) {
                    return OutboxRecoveryOutcome.RETRY
                }
                null
            }
        }
        val providerStore = MmsProviderStore(context.applicationContext)
        val pageResult = if (startCursor != null && startCursor <= 0L) {
            ProviderResults.invalidArgument("beforeMessageId", "Paging cursor must be positive")
        } else {
            // A null startCursor asks for the first page of the outbox.
            providerStore.runProviderQuery("query app-owned MMS outbox") {
                providerStore.readOutboxPage(startCursor)
            }
        }
        val page = when (pageResult) {
            is ProviderSuccess -> pageResult.value
            is ProviderFailure -> {
                // Denied access, or a role lost while querying, is reported as ROLE_LOST. Any
                // other provider failure while the role is still held asks for a retry.
                return if (pageResult.error != ProviderAccessDenied &&
                    roleMonitor.currentStatus() == DefaultSmsRoleHeld
                ) {
                    OutboxRecoveryOutcome.RETRY
                } else {
                    OutboxRecoveryOutcome.ROLE_LOST
                }
            }
        }
        // Only ids that appear in page.messages have a candidate to reconcile.
        val candidatesById = page.messages.associateBy { it.messageId }
        // Newest first, so the stored cursor can move down past each handled message.
        val orderedIds = (page.messages.map { it.messageId } + page.issues.mapNotNull { it.messageId })
            .distinct()
            .sortedDescending()
        // The cursor starts at startCursor, so an unchanged cursor means no message was handled in
        // this pass.
        var cursor = startCursor
        for (messageId in orderedIds) {
            if (roleMonitor.currentStatus() != DefaultSmsRoleHeld) {
                return OutboxRecoveryOutcome.ROLE_LOST
            }
            val candidate = candidatesById[messageId]
            // An id that comes only from page.issues has no candidate, so it is stepped past
            // without reconciling.
            if (candidate == null) {
                cursor = messageId
                continue
            }
            when (val outcome = OutboxCandidateReconciler.reconcile(
                candidate,
                journal,
                deliveryIssues,
                callbackStore
            )) {
                is CandidateReleased -> {
                    cursor = messageId
                    // A released candidate has its operation's queued work cancelled.
                    OutgoingMmsWork.cancel(context, outcome.operation.operationToken)
                }
                CandidateSettled, CandidateSkipped -> cursor = messageId
                // Example: with ids 40, 37 and 35 and startCursor null, if 40 and 37 settle and 35
                // is blocked, then 37 is stored as the cursor for the next attempt.
                CandidateRetryLater, CandidateBlocked -> {
                    if (roleMonitor.currentStatus() != DefaultSmsRoleHeld) {
                        return OutboxRecoveryOutcome.ROLE_LOST
                    }
                    // No progress was made, so nothing is written and the pass simply retries.
                    if (cursor == startCursor) {
                        return OutboxRecoveryOutcome.RETRY
                    }
                    // Keep the progress made so far for the next attempt.
                    val editor = prefs.edit()
                    if (cursor == null) {
                        editor.remove(KEY_BEFORE_MESSAGE_ID)
                    } else {
                        editor.putLong(KEY_BEFORE_MESSAGE_ID, cursor)
                    }
                    // The pass ends with RETRY whether or not this commit succeeds.
                    editor.commit()
                    return OutboxRecoveryOutcome.RETRY
                }
            }
        }
        if (roleMonitor.currentStatus() != DefaultSmsRoleHeld) {
            return OutboxRecoveryOutcome.ROLE_LOST
        }
        // After a full page the cursor moves to the page's own next value, not to the last id
        // handled. A null value clears it, so the next sweep starts again from the newest message.
        val nextCursor = page.nextBeforeMessageId
        val editor = prefs.edit()
        if (nextCursor == null) {
            editor.remove(KEY_BEFORE_MESSAGE_ID)
        } else {
            editor.putLong(KEY_BEFORE_MESSAGE_ID, nextCursor)
        }
        if (!editor.commit()) {
            return OutboxRecoveryOutcome.RETRY
        }
        // When more pages remain, another sweep run is queued to continue paging.
        if (page.nextBeforeMessageId != null) {
            scheduleRecoveryWork(context)
        }
        return OutboxRecoveryOutcome.COMPLETE
    }

    /**
     * Returns false when the store cannot load its records, and otherwise returns the
     * reconciliation summary's succeeded flag. Work for orphaned callbacks is cancelled either
     * way.
     */
    internal suspend fun loadStagedRecords(store: SharedPrefsCallbackStore): Boolean {
        val context = applicationContext
        val loaded = when (val result = store.loadPending()) {
            is LoadedRecords -> result
            CallbackStoreUnavailable -> return false
            is CallbackStoreFailure -> return false
            // LoadResult2 is a Java interface, so the compiler cannot see that these are all.
            else -> return false
        }
        val reconciler = RecoverySupport.callbackReconciler(context)
        val summary = RecoverySupport.reconcileCallbacks(
            loaded.records,
            reconciler::reconcilePersistedCallback,
            store::load
        )
        summary.orphanedCallbacks.forEach { OutgoingMmsWork.cancel(context, it.operationToken) }
        // Records left for a later batch get a follow-up sweep, but only when the summary allows
        // continuing.
        if (loaded.hasMore && summary.canContinue) {
            scheduleRecoveryWork(context)
        }
        return summary.succeeded
    }

    /**
     * KEEP leaves an existing 6-hour periodic schedule untouched. APPEND_OR_REPLACE chains the
     * one-time sweep after any pending one, or starts a new chain if the previous one failed or
     * was cancelled.
     */
    private fun scheduleRecoveryWork(context: Context) {
        val periodicRequest =
            PeriodicWorkRequestBuilder<OutgoingMmsRecoveryWorker>(6, TimeUnit.HOURS).build()
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            "outgoing-mms-periodic-recovery",
            ExistingPeriodicWorkPolicy.KEEP,
            periodicRequest
        )
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "outgoing-mms-recovery-sweep",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<OutgoingMmsRecoveryWorker>().build()
        )
    }

    /**
     * runAttemptCount starts at 0, so attempts 0 through 4 ask for a retry. From a count of 5 on,
     * the run reports success and stops retrying.
     */
    fun retryResult(): Result =
        if (runAttemptCount < 5) Result.retry() else Result.success()

    private companion object {
        // Holds the outbox cursor inside the "outgoing_mms_recovery" preferences and is read and
        // written only by recoverOutbox.
        const val KEY_BEFORE_MESSAGE_ID = "pending_outbox_before_message_id"
    }
}
