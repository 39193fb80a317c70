/*
 * Gathers the SMS, MMS, receipt, thread and download-state queries a conversation needs behind one
 * object. Every store is built from the application context. The load functions return each
 * store's own result for the caller to map. loadThreadStates collects MMS ids that may still need
 * a download state, queries them in batches of 100 and reports whether every id resolved.
 * markThreadRead marks both sides read and returns MarkReadSuccess only when both succeed.
 */
package app.messaging3

import android.os.Handler
import android.os.Looper
import app.clock.ClockSource
import app.compose.coroutines.ChangeObserver
import app.conversation.ThreadRepository
import app.invalidation.InvalidationListener
import app.mms.IncomingMmsRepository
import app.mms.IncomingMmsRepository.Found
import app.mms.IncomingMmsRepository.Missing
import app.mms.IncomingMmsRepository.Pending
import app.mms.IncomingMmsRepository.Rejected
import app.mms.IncomingMmsRepository.Success
import app.mms.MessageStatus
import app.mms2.DownloadNotificationState
import app.mms2.FailureResult2
import app.mms2.MmsSnapshot
import app.mms2.MmsStore
import app.mms2.SyncSuccess
import app.mms2.invalidArgument
import app.mms2.MmsMessageStore
import app.mms.receipts.MmsAddressLoader
import app.sms.Failure
import app.sms.SmsMessageStore
import app.sms.ValueHolder as SmsSuccess
import android.content.Context

/** Imported by its callers also as ConversationRepository. */
typealias ConversationRepository = PruneReport

class PruneReport(
    activity: Context,
    @JvmField val listener: InvalidationListener,
) {
    val contentResolver = activity.getApplicationContext().getContentResolver()

    /**
     * Only the application context is used. The constructor parameter is not stored, so the report
     * does not hold the activity.
     */
    private val smsRepository = activity.getApplicationContext().let {
        SmsMessageStore(it.getApplicationContext())
    }

    internal val mmsRepository = activity.getApplicationContext().let {
        MmsStore(it)
    }

    // Marking read runs through the MMS store's operation runner (MmsMessageStore).
    private val mmsOperations = MmsMessageStore(activity.getApplicationContext())

    internal val threadRepository = activity.getApplicationContext().let {
        MmsAddressLoader(it)
    }

    private val messageRepository = activity.getApplicationContext().let {
        IncomingMmsRepository(it)
    }

    private val subscriptionRepository = activity.getApplicationContext().let {
        ThreadRepository(it)
    }

    private val clock = ClockSource()

    /** How ConversationLoader words and groups the rows. */
    internal val timelineBuilder = TimelineFormatter(clock)

    // ChangeObserver is Java (target, handler, kind); any kind past 4 invokes this report's listener.
    val refreshRunnable = ChangeObserver(
        this,
        Handler(Looper.getMainLooper()),
        5,
    )

    var loading = false

    // What ConversationLoader reads: each side's own result, mapped to the timeline there.
    internal suspend fun loadSms(threadId: Long) = smsRepository.queryThread(threadId)

    internal suspend fun loadMms(threadId: Long) = loadThreadCoroutine(threadId)

    internal suspend fun loadMmsReceipts(threadId: Long) = queryMmsReports(threadId)

    internal suspend fun loadThread(threadId: Long) = subscriptionRepository.loadThreadWithContacts(threadId)

    internal suspend fun loadMmsWorkflowStates(snapshot: MmsSnapshot) = loadThreadStates(this, snapshot)

    companion object {
        internal suspend fun loadThreadStates(
            store: PruneReport,
            snapshot: MmsSnapshot,
        ): StatesResult<MessageStatus> {
            // The set drops duplicates, so an id found among both the messages and the unresolved
            // entries is queried once. It also keeps the order in which ids were first seen.
            val downloadCandidateIds = LinkedHashSet<Long>()

            // Only messages still pending download or marked received are candidates.
            val messages = snapshot.messages.filter {
                it.status == DownloadNotificationState.NOTIFICATION_PENDING_DOWNLOAD ||
                    it.status == DownloadNotificationState.RECEIVED
            }

            for (msg in messages) {
                downloadCandidateIds.add(msg.messageId)
            }
            for (unresolved in snapshot.unresolved) {
                downloadCandidateIds.add(unresolved.messageId)
            }

            // With nothing to ask, the repository is not called and the empty result counts as
            // complete.
            if (downloadCandidateIds.isEmpty()) {
                return StatesResult(
                    statesByMessageId = emptyMap<Long, MessageStatus>(),
                    complete = true,
                )
            }

            val statesByMessageId = LinkedHashMap<Long, MessageStatus>()
            var complete = true

            // For example, 250 ids give batches of 100, 100 and 50, which means three loadStatuses
            // calls. A Rejected batch marks the whole result incomplete, but later batches still
            // run.
            for (batch in downloadCandidateIds.chunked(100)) {
                when (val batchResult = store.messageRepository.loadStatuses(batch.toSet())) {
                    is Success -> {
                        for ((messageId, entry) in batchResult.statesByMessageId) {
                            when (entry) {
                                is Found -> {
                                    // A Found entry with a null status adds nothing and still
                                    // leaves complete unchanged.
                                    entry.status?.let {
                                        statesByMessageId[messageId] = it
                                    }
                                }
                                // A Missing or Pending entry marks the result incomplete while
                                // keeping the states already gathered for other ids.
                                Missing,
                                is Pending,
                                -> complete = false
                            }
                        }
                    }
                    is Rejected -> complete = false
                }
            }

            return StatesResult(
                statesByMessageId = statesByMessageId,
                complete = complete,
            )
        }
    }

    /**
     * The SMS side is marked first for any threadId. The MMS side is skipped for a threadId of
     * zero or below and gets an invalid-argument result instead.
     */
    suspend fun markThreadRead(threadId: Long): Any {
        val smsResult = smsRepository.markThreadRead(threadId)
        val mmsResult = when {
            threadId <= 0 -> {
                invalidArgument("threadId", "Thread ID must be positive")
            }
            else -> {
                mmsOperations.runOperation("mark MMS thread read") {
                    mmsOperations.markThreadRead(threadId)
                }
            }
        }

        // Any other combination yields Incomplete. Each reason is null when that side succeeded or
        // failed with a result of another type.
        return if (smsResult is SmsSuccess && mmsResult is SyncSuccess<*>) {
            MarkReadSuccess
        } else {
            Incomplete(
                (smsResult as? Failure)?.reason,
                (mmsResult as? FailureResult2)?.reason,
            )
        }
    }
}
