package app.draft

import android.content.Context
import android.content.SharedPreferences
import journal.CorruptionRecord
import org.json.JSONException
import org.json.JSONObject

/**
 * The outgoing MMS journal: one entry per operation under "operation_<token>" in its own
 * preferences, so a send interrupted at any step can be resumed, retried or failed by recovery.
 * The recovery worker names the same store OutgoingMmsJournal. Entries that do not parse are kept
 * out of the operations and reported as corruption issues; the corruption notice counts them.
 */
class RecoveryStore(context: Context) {
    @JvmField
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @JvmField
    val clock: () -> Long = CurrentTimeSource.instance

    @JvmField
    val messageDao = CorruptionLog(prefs)

    /** All operations and the corrupt entries found beside them; a read that throws is a LOAD failure. */
    fun loadState(): RecoveryState = synchronized(LOCK) {
        try {
            val operations = ArrayList<Operation>()
            val issues = ArrayList<OutgoingMmsJournalCorruptRowIssue>()
            for ((key, value) in prefs.all.toSortedMap()) {
                if (!key.startsWith(KEY_PREFIX)) continue
                val token = key.removePrefix(KEY_PREFIX)
                val operation = (value as? String)?.let { decode(it, token) }
                if (operation == null) {
                    val reason = if (value is String) CorruptRowReason.MALFORMED_RECORD else CorruptRowReason.NON_STRING_VALUE
                    issues += OutgoingMmsJournalCorruptRowIssue(QuarantinedToken(token), reason)
                } else {
                    operations += operation
                }
            }
            if (issues.isNotEmpty()) {
                messageDao.record(issues.size.toLong(), clock())
            }
            SuccessState(operations, issues)
        } catch (e: RuntimeException) {
            FailedState(StorageOperation(FailureKind.LOAD))
        }
    }

    fun currentState(): RecoveryState = loadState()

    fun find(key: String): Operation? = synchronized(LOCK) {
        prefs.getString(keyFor(key), null)?.let { decode(it, key) }
    }

    /** The operation whose current dispatch carries this callback token. */
    fun findByAttempt(attemptToken: String): Operation? =
        (loadState() as? SuccessState)?.operations?.filterIsInstance<Operation>()?.firstOrNull { it.attemptToken == attemptToken }

    /** Writes a new operation; an operation already journaled under the key is returned unchanged. */
    fun start(operation: Operation): Operation? = synchronized(LOCK) {
        find(operation.key)?.let { return it }
        if (prefs.edit().putString(keyFor(operation.key), encode(operation)).commit()) operation else null
    }

    /** Moves the operation to [state] (and its other changed fields); false when nothing was written. */
    fun update(operation: Operation): Boolean = synchronized(LOCK) {
        if (find(operation.key) == null) return false
        prefs.edit().putString(keyFor(operation.key), encode(operation.copy(timestamp = clock()))).commit()
    }

    /** Drops COMPLETE operations older than a day: PruneSuccess or FailureReport. */
    fun prune(): Any? = LoadPruneAction(this, 2).invoke()

    /** The operations that are not COMPLETE, oldest first: ReadSuccess or FailedWithReason. */
    fun listPending(): Any? = LoadPruneAction(this, 1).invoke()

    fun loadCorruptionNotice(): Any? = LoadPruneAction(this, 0).invoke()

    /** Keeps the corruption notice: first and last time corrupt entries were seen and their count. */
    class CorruptionLog(private val prefs: SharedPreferences) {
        fun loadCorruptionRecord(): CorruptionRecord? {
            val parts = prefs.getString(NOTICE_KEY, null)?.split('|') ?: return null
            val values = parts.mapNotNull { it.toLongOrNull() }
            if (values.size != 3) return null
            return CorruptionRecord(values[0], values[1], values[2])
        }

        fun record(count: Long, now: Long) {
            val previous = loadCorruptionRecord()
            val first = previous?.firstRecordedAtMillis ?: now
            prefs.edit().putString(NOTICE_KEY, "$first|$now|$count").commit()
        }
    }

    companion object {
        const val PREFERENCES_NAME = "outgoing_mms_journal"
        const val KEY_PREFIX = "operation_"
        const val NOTICE_KEY = "journal_corruption_notice"
        private val LOCK = Any()

        @JvmStatic
        fun keyFor(key: String): String = KEY_PREFIX + key

        fun encode(operation: Operation): String = JSONObject()
            .put("messageId", operation.messageId)
            .put("threadId", operation.threadId)
            .put("subscriptionId", operation.subscriptionId)
            .put("transactionId", operation.transactionId)
            .put("state", operation.state.name)
            .put("attemptToken", operation.attemptToken)
            .put("attempt", operation.attempt)
            .put("createdAt", operation.createdAtMillis)
            .put("updatedAt", operation.timestamp)
            .put("retryAt", operation.retryAtMillis)
            .put("failure", operation.failure)
            .put("mmsMessageId", operation.mmsMessageId)
            .put("responseStatus", operation.responseStatus)
            .put("draftKey", operation.mmsTextEvidence?.draft?.key)
            .put("draftFingerprint", operation.mmsTextEvidence?.fingerprint)
            .toString()

        /** Null for an entry that is not a journal record or names a state that does not exist. */
        fun decode(value: String, key: String): Operation? = try {
            val json = JSONObject(value)
            Operation(
                key = key,
                messageId = json.getLong("messageId"),
                threadId = json.getLong("threadId"),
                subscriptionId = json.getInt("subscriptionId"),
                transactionId = json.getString("transactionId"),
                state = DispatchState.valueOf(json.getString("state")),
                attemptToken = json.optString("attemptToken").takeIf { json.has("attemptToken") },
                attempt = json.getInt("attempt"),
                createdAtMillis = json.getLong("createdAt"),
                timestamp = json.getLong("updatedAt"),
                retryAtMillis = if (json.has("retryAt")) json.getLong("retryAt") else null,
                failure = json.optString("failure").takeIf { json.has("failure") },
                mmsMessageId = json.optString("mmsMessageId").takeIf { json.has("mmsMessageId") },
                responseStatus = if (json.has("responseStatus")) json.getInt("responseStatus") else null,
                mmsTextEvidence = if (json.has("draftKey") && json.has("draftFingerprint")) {
                    MmsTextEvidence(MmsTextDraftRef(json.getString("draftKey")), json.getString("draftFingerprint"))
                } else {
                    null
                },
            ).takeIf { it.messageId > 0L }
        } catch (e: JSONException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

/** Where a corrupt journal entry stands. */
interface JournalRowHandle

enum class CorruptRowReason {
    MALFORMED_RECORD,
    NON_STRING_VALUE,
}
