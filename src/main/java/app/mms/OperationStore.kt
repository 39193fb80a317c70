/*
 * Persists incoming MMS operations in a private SharedPreferences file, one record_<token> entry
 * per operation, whose text DispositionState.parseOperationRecord decodes. loadAll and
 * loadOperation check that each parsed record's token matches its key and report bad data as
 * failure results instead of throwing. prune builds on loadAll to delete completed operations in a
 * single commit. runGuarded runs store work under one shared lock and turns thrown exceptions into
 * a failure value through the caller's mapper.
 */
package app.mms

import android.content.Context
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import mms.staging.HexSupport
import mms.staging.OperationToken

internal class OperationStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("incoming_mms_operations", Context.MODE_PRIVATE)
    val clock: () -> Long = ClockMillis

    /**
     * All-or-nothing: a record_ key whose token is not 64 hex characters fails the whole load as a
     * LOAD store failure; a non-string or unparsable value, or a record whose token differs from
     * its key, fails it as CorruptRecord. Keys without the prefix are skipped.
     */
    fun loadAll(): LeaseTicket {
        val operations = ArrayList<IncomingMmsOperation>()
        prefs.all.forEach { (key, value) ->
            if (!key.startsWith(RECORD_PREFIX)) return@forEach
            val token = key.removePrefix(RECORD_PREFIX).takeIf(HexSupport::isHex64) ?: return Failed(StoreFailure(StoreAction.LOAD))
            val recordText = value as? String ?: return Failed(CorruptRecord(token))
            val record = DispositionState.parseOperationRecord(recordText)
            if (record == null || record.token != token) return Failed(CorruptRecord(token))
            operations += record
        }
        return Loaded(operations)
    }

    /**
     * Separates an absent key (RecordMissing) from a present record that fails to parse or names
     * another token (CorruptRecord).
     */
    fun loadOperation(token: String): LookupResult {
        val recordText = prefs.getString(recordKey(token), null) ?: return RecordMissing
        val record = DispositionState.parseOperationRecord(recordText)
        if (record == null || record.token != token) return FailedAlt(CorruptRecord(token))
        return Found(record)
    }

    /**
     * Targets only COMPLETE operations with both autoDownload and manualRetry set. It returns the
     * number deleted, or a failure when loading or committing fails.
     */
    fun prune(now: Long, pruneSuccessfulCompleteOperations: Boolean): RecoveryEvent {
        val operations = when (val load = loadAll()) {
            is Failed -> return FailedResult3(load.reason)
            is Loaded -> load.operations
        }
        // Clamps the cutoff at 0 instead of going negative: now = 500,000,000 gives 0, while now =
        // 1,000,000,000 gives 395,200,000.
        val notificationCutoff = if (COMPLETED_NOTIFICATION_RETENTION_MILLIS >= now) 0L else now - COMPLETED_NOTIFICATION_RETENTION_MILLIS
        val stale = operations.filter { it.state == IncomingMmsState.COMPLETE && it.autoDownload && it.manualRetry && it.retryNotBeforeMillis < notificationCutoff }
        // Without stale entries, a single complete operation may still be removed when requested.
        val toDelete = if (stale.isEmpty() && pruneSuccessfulCompleteOperations) {
            val candidates = operations.filter { it.state == IncomingMmsState.COMPLETE && it.autoDownload && it.manualRetry }
            // Picks the single candidate with the smallest retryNotBeforeMillis; no candidates
            // gives an empty list.
            candidates.minWithOrNull(compareBy<IncomingMmsOperation> { it.retryNotBeforeMillis })?.let { listOf(it) }.orEmpty()
        } else {
            val tokens = HashSet<OperationToken>()
            // HashSet.add returns false for a token already seen, so only the first operation per
            // equal OperationToken is kept.
            stale.filter { tokens.add(OperationToken(it.token)) }
        }
        if (toDelete.isNotEmpty()) {
            val editor = prefs.edit()
            toDelete.forEach { editor.remove(recordKey(it.token)) }
            // A failed commit reports a PRUNE store failure, and the removals are not counted.
            if (!editor.commit()) return FailedResult3(StoreFailure(StoreAction.PRUNE))
        }
        return Pruned(PruneReport(toDelete.size))
    }

    companion object {
        private val LOCK = Any()
        private const val RECORD_PREFIX = "record_"
        private const val COMPLETED_NOTIFICATION_RETENTION_MILLIS = 604_800_000L

        // Runs the block under the store lock; exceptions are mapped to a failure result.
        suspend fun <T> runGuarded(action: StoreAction, mapper: (FailureReason) -> T, block: () -> T): T {
            // The cancellation check sits outside the try, so it propagates unmapped; an exception
            // from the block becomes an UnexpectedFailure carrying the action and cause.
            coroutineContext.ensureActive()
            return try { synchronized(LOCK) { block() } } catch (error: Exception) { mapper(UnexpectedFailure(action, error)) }
        }

        private fun recordKey(token: String): String = "$RECORD_PREFIX$token"
    }
}
