/*
 * Stores per-message issue records in one of two private SharedPreferences files, each value kept
 * under a message_<id> key as a two-field colon-separated string. Kind 1 selects the recovery file
 * and the ClockMillis clock, and any other kind selects the protocol file and
 * System.currentTimeMillis. loadEntries parses kind 0 as UncertainRecord and every other kind as
 * FailureRecord. pruneOld uses that parse and then deletes old entries in one commit. runGuarded
 * in the companion lets callers serialise store work under one shared lock.
 */
package app.mms

import android.content.Context
import android.content.SharedPreferences
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class IssueStore(
    context: Context,
    private val kind: Int,
) {
    val prefs: SharedPreferences =
        when (kind) {
            1 -> context.applicationContext.getSharedPreferences("incoming_mms_recovery_issues", Context.MODE_PRIVATE)
            else -> context.applicationContext.getSharedPreferences("incoming_mms_protocol_issues", Context.MODE_PRIVATE)
        }
    val clock: () -> Long = when (kind) {
        1 -> ClockMillis
        else -> System::currentTimeMillis
    }

    fun loadEntries(): List<Any>? =
        when (kind) {
            0 -> loadProtocolRecords()
            else -> loadRecoveryRecords()
        }

    /**
     * All-or-nothing parse: any message_ key with a non-numeric id, a non-string value, or text
     * other than UNCERTAIN:<number> makes the whole result null, while keys without the prefix are
     * skipped; e.g. message_42 = "UNCERTAIN:1000" yields UncertainRecord(42, 1000).
     */
    private fun loadProtocolRecords(): List<UncertainRecord>? {
        val records = ArrayList<UncertainRecord>()
        prefs.all.forEach { (key, value) ->
            if (!key.startsWith("message_")) return@forEach
            val messageId = key.removePrefix("message_").toLongOrNull() ?: return null
            val text = value as? String ?: return null
            val fields = text.split(':')
            if (fields.size != 2 || fields[0] != "UNCERTAIN") return null
            records += UncertainRecord(messageId, fields[1].toLongOrNull() ?: return null)
        }
        return records
    }

    /**
     * Same all-or-nothing parse, but the first field must equal an ErrorCode constant name
     * exactly, so one entry with an unknown name or a non-numeric timestamp makes the whole load
     * null.
     */
    private fun loadRecoveryRecords(): List<FailureRecord>? {
        val records = ArrayList<FailureRecord>()
        prefs.all.forEach { (key, value) ->
            if (!key.startsWith("message_")) return@forEach
            val messageId = key.removePrefix("message_").toLongOrNull() ?: return null
            val text = value as? String ?: return null
            val fields = text.split(':')
            if (fields.size != 2) return null
            val code = ErrorCode.values().firstOrNull { it.name == fields[0] } ?: return null
            records += FailureRecord(messageId, code, fields[1].toLongOrNull() ?: return null)
        }
        return records
    }

    /**
     * Returns how many entries were removed, 0 when none are stale, or null when loading or the
     * commit fails. An entry is stale when its timestamp is strictly below now minus 2,592,000,000
     * ms (30 days). The casts assume the same kind-to-record mapping that loadEntries uses.
     */
    fun pruneOld(): Int? {
        val records = loadEntries() ?: return null
        val oldestTimestamp = clock() - RETENTION_MILLIS
        val stale = records.filter { entry ->
            val recordedAtMillis = if (kind == 0) (entry as UncertainRecord).recordedAtMillis else (entry as FailureRecord).recordedAtMillis
            recordedAtMillis < oldestTimestamp
        }
        if (stale.isEmpty()) return 0
        val editor = prefs.edit()
        stale.forEach { entry ->
            val id = if (kind == 0) (entry as UncertainRecord).messageId else (entry as FailureRecord).messageId
            // Both key helpers build message_<id>, so either branch removes the same key the
            // record was loaded from.
            editor.remove(if (kind == 0) uncertainMessageKey(id) else confirmedMessageKey(id))
        }
        return if (editor.commit()) stale.size else null
    }

    companion object {
        private val lock = Any()
        private val secondaryLock = Any()
        private const val RETENTION_MILLIS = 2_592_000_000L

        // Runs the block under the store lock; any exception yields a failure result carrying the label.
        suspend fun runGuarded(label: String, block: () -> StoreResult): StoreResult {
            // Cancellation is checked once, before the try, so it propagates rather than becoming
            // a failure result; the block is a plain function, so it cannot suspend while the
            // monitor is held.
            coroutineContext.ensureActive()
            return try {
                synchronized(lock) { block() }
            } catch (error: Exception) {
                FailedStoreResult(label)
            }
        }

        /**
         * Uncertain and confirmed records share one key format.
         */
        fun uncertainMessageKey(messageId: Long): String = confirmedMessageKey(messageId)

        fun confirmedMessageKey(messageId: Long): String = "message_$messageId"
    }
}
