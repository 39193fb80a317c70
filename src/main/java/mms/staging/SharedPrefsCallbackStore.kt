/*
 * Persists MMS transport callback records in one private SharedPreferences file, one string entry
 * per token under RECORD_PREFIX, and reports damaged entries through two IssueStore instances on
 * the same file. scanRecords is the common read path: it parses every record entry, sets aside
 * undecodable ones and commits their corruption details before load, acknowledge, loadPending and
 * prune act on the result. Those methods, save and readState all hold one companion-level lock
 * while touching preferences. The suspend methods go through runGuarded, which turns exceptions
 * into failure values.
 */
package mms.staging

import android.content.Context
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import app.draft.store.IssueStore
import callbacks.CallbackStoreFailure
import mms.staging.MmsTransportCallbackIdentity
import mms.staging.NotApplicable as NoJournal

/**
 * clock stamps every stored time and is also given to both IssueStore instances, so one lambda
 * controls all timestamps.
 */
internal class SharedPrefsCallbackStore(
    context: Context,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ChangeEvent {
    private val prefs = context.applicationContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    // Holds corruption details under the v1 key names; scanRecords and save pass it the same
    // editor they commit afterwards.
    private val recordCorruption = IssueStore(
        prefs,
        CORRUPTION_DETAIL_PREFIX,
        CORRUPTION_DETAIL_NOTICE,
        UNADDRESSABLE_CORRUPTION,
        clock,
        3,
    )
    // Same shape over the older key names; the shown code only queries it, through hasCorruption.
    private val legacyCorruption = IssueStore(
        prefs,
        LEGACY_CORRUPTION_DETAIL_PREFIX,
        LEGACY_QUARANTINE_DETAIL_KEY,
        LEGACY_UNADDRESSABLE,
        clock,
        3,
    )
    // Returns RecordLoaded(null) when no parsed record has the token, without consulting the
    // corruption stores as acknowledge does.
    suspend fun load(token: MmsTransportCallbackIdentity): LoadOutcome = runGuarded(
        CallbackStoreOperation.LOAD,
        { LoadFailed(it) },
    ) {
        when (val loaded = scanRecords()) {
            is LoadFailed -> loaded
            is LoadSucceeded -> RecordLoaded(loaded.records.find { it.identity.token == token.token })
        }
    }
    // Parses every record entry in ascending key order and turns undecodable ones into
    // RecordFailure values. Their details are committed before returning. If that commit fails,
    // the whole scan is LoadFailed with QUARANTINE even though parsing succeeded. It takes no lock
    // itself; every caller in this class already holds it.
    fun scanRecords(): LoadResult {
        val records = ArrayList<ParsedRecord>()
        val orphanPreferences = ArrayList<DurablePreferenceCorruption>()
        val corruptions = ArrayList<RecordFailure>()
        val editor = prefs.edit()
        prefs.all.toSortedMap().forEach { (key, value) ->
            if (!key.startsWith(RECORD_PREFIX)) return@forEach
            // A key whose suffix fails HexSupport.isValid names no token, so its detail is keyed
            // by the key's hash instead.
            val token = key.removePrefix(RECORD_PREFIX).takeIf(HexSupport::isValid)
            if (token == null) {
                orphanPreferences += DurablePreferenceCorruption(key, key.fnv1a64Hex(), "INVALID_RECORD_KEY", value)
                corruptions += RecordFailure(ServiceRequest, ConversationRepository.INVALID_RECORD_KEY)
                return@forEach
            }
            // Null for a non-String value, an unparseable string, or a record whose embedded token
            // differs from the key's token.
            val decoded = (value as? String)?.let { lookupRecord(it, token) }
            if (decoded == null) {
                val cause = if (value is String) ConversationRepository.MALFORMED_RECORD else ConversationRepository.NON_STRING_VALUE
                orphanPreferences += DurablePreferenceCorruption(
                    activeKey = recordKey(token),
                    quarantineId = token,
                    reason = cause.name,
                    opaqueValue = value,
                )
                corruptions += RecordFailure(QuarantinedToken(token), cause)
            } else {
                records += decoded
            }
        }
        if (orphanPreferences.isNotEmpty()) {
            recordCorruption.recordDetails(editor, orphanPreferences, false, emptySet())
            // commit is synchronous and returns false on a failed write, so callers get no records
            // while the details went unrecorded.
            if (!editor.commit()) {
                return LoadFailed(OperationFailure(CallbackStoreOperation.QUARANTINE))
            }
        }
        return LoadSucceeded(records, corruptions)
    }
    suspend fun acknowledge(
        token: MmsTransportCallbackIdentity,
    ): AcknowledgementOutcome = runGuarded(
        CallbackStoreOperation.ACKNOWLEDGE,
        { AckFailed(it) },
    ) {
        when (val loaded = scanRecords()) {
            is LoadFailed -> AckFailed(loaded.cause)
            is LoadSucceeded -> when (val record = loaded.records.find { it.identity.token == token.token }) {
                // A token missing from the parsed records but held by either corruption store is
                // reported as blocked rather than missing.
                null -> if (hasCorruption(token.token)) LookupBlockedByCorruption else MissingAck
                is ExpectedRecord -> LookupBlockedByCorruption
                is TerminalRecord -> if (record.acknowledgedAtMillis != null) {
                    // Already acknowledged: the call succeeds again with shouldDeleteFiles false,
                    // so only the first acknowledgement asks for file deletion.
                    AckSucceeded(
                        shouldDeleteFiles = false,
                    )
                } else {
                    val ack = record.copy(acknowledgedAtMillis = clock())
                    if (prefs.edit().putString(recordKey(token.token), ack.serialize()).commit()) {
                        AckSucceeded(
                            shouldDeleteFiles = true,
                        )
                    } else {
                        AckPersistenceFailed
                    }
                }
            }
        }
    }
    // Rethrows cancellation itself, since java.util.concurrent.CancellationException is what
    // coroutine cancellation throws on the JVM, and maps every other exception to Degraded.
    suspend fun readState(): CallbackRecordHealth {
        coroutineContext.ensureActive()
        return try {
            // classify only reads the map, so checking health never quarantines anything.
            synchronized(lock) { prefs.all.classify() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            CallbackRecordHealth.Degraded
        }
    }
    /**
     * The outgoing callbacks the platform delivered and nobody applied yet, in the order they came,
     * at most 64 a call; hasMore tells whether more are waiting.
     */
    suspend fun loadPending(): LoadResult2 = runGuarded<LoadResult2>(
        CallbackStoreOperation.LOAD,
        { CallbackStoreFailure(it) },
    ) {
        when (val loaded = scanRecords()) {
            is LoadFailed -> CallbackStoreFailure(loaded.cause)
            is LoadSucceeded -> {
                // Scan order is ascending key and sortedBy is stable, so equal receivedAtMillis
                // values come out in record-key order.
                val pending = loaded.records.filterIsInstance<TerminalRecord>()
                    .filter { it.identity.operation == CallbackOperation.OUTGOING_MESSAGE && it.acknowledgedAtMillis == null }
                    .sortedBy { it.outcome.receivedAtMillis }
                // With 70 pending callbacks this returns the 64 earliest and hasMore true;
                // failures holds every scan failure, not only ones tied to this page.
                LoadedRecords(ArrayList(pending.take(64)), ArrayList(loaded.failures), pending.size > 64)
            }
        }
    }

    // Runs outside the lock; true if either the v1 or the legacy store contains the token.
    fun hasCorruption(token: String): Boolean = token in recordCorruption || token in legacyCorruption
    fun save(
        callback: ParsedMmsTransportCallback,
        rawUri: Any?,
    ): SaveResult {
        return synchronized(lock) {
        val identity = callback.identity
        // && binds tighter than ||: an OUTGOING_MESSAGE owner needs sendConfEvidence other than
        // NoJournal, and every other owner needs exactly NoJournal.
        if (
            identity.owner == CallbackOwner.OUTGOING_MESSAGE &&
            callback.sendConfEvidence is NoJournal ||
            identity.owner != CallbackOwner.OUTGOING_MESSAGE &&
            callback.sendConfEvidence !is NoJournal
        ) {
            return SaveRejected(Outcome)
        }
        // Keeps stored times positive when the clock reads at or before the epoch: 0 or -5 becomes
        // 1.
        val observedAt = clock().coerceAtLeast(1L)
        val outcome = MmsTransportCallbackOutcome(
            identity = identity,
            rawResultCode = callback.rawResultCode,
            httpStatusCode = callback.httpStatusCode,
            receivedAtMillis = observedAt,
            sendConfEvidence = callback.sendConfEvidence,
            metadataIssue = callback.metadataIssue,
        )
        // requestCode 1, unacknowledged, no correlation; putString below replaces any existing
        // entry for this token.
        val record = TerminalRecord(identity, 1, observedAt, outcome, null, null)
        val editor = prefs.edit()
        val identityValue = identity.token
        // Whatever recordDetails puts into this editor for a non-null rawUri is written by the
        // same single commit as the record.
        rawUri?.let {
            val detail = DurablePreferenceCorruption(
                recordKey(identityValue),
                identityValue,
                (if (it is String) ConversationRepository.MALFORMED_RECORD else ConversationRepository.NON_STRING_VALUE).name,
                it,
            )
            recordCorruption.recordDetails(editor, listOf(detail), false, emptySet())
        }
        return if (
            editor.putString(recordKey(identityValue), record.serialize()).commit()
        ) {
            SaveSucceeded(outcome)
        } else {
            Failed(OperationFailure(CallbackStoreOperation.RECORD))
        }
        }
    }
    // Deletes expired ExpectedRecords and acknowledged TerminalRecords. It has no runGuarded, so
    // any exception, including the require below, reaches the caller. Deletions are only gathered
    // in the loop and applied after it, so a throw removes no record.
    fun prune(
        nowMillis: Long,
    ): PruneResult {
        return synchronized(lock) { when (val loaded = scanRecords()) {
            is LoadFailed -> PruneFailed(loaded.cause)
            is LoadSucceeded -> {
                val deletions = ArrayList<String>()
                var expired = 0
                var acknowledged = 0
                for (record: ParsedRecord in loaded.records) {
                    val grant = when (record) {
                        is ExpectedRecord -> {
                            require(record.createdAtMillis > 0L) { "Callback creation time must be positive" }
                            // Saturates instead of overflowing for far-future creation times.
                            val expiresAt = try {
                                Math.addExact(record.createdAtMillis, CallbackRetention.TTL_MILLIS)
                            } catch (error: ArithmeticException) {
                                // nowMillis can never exceed Long.MAX_VALUE, so a record whose
                                // expiry overflowed is never pruned.
                                Long.MAX_VALUE
                            }
                            // The comparison is strict: the record survives at exactly
                            // createdAtMillis + TTL_MILLIS and is deleted one millisecond later.
                            if (nowMillis > expiresAt) {
                                expired++
                                recordKey(record.identity.token)
                            } else {
                                null
                            }
                        }
                        is TerminalRecord -> if (record.acknowledgedAtMillis != null) {
                            acknowledged++
                            recordKey(record.identity.token)
                        } else {
                            // Unacknowledged terminal records are kept so loadPending and
                            // acknowledge still find them.
                            null
                        }
                    }
                    if (grant != null) {
                        deletions.add(grant)
                    }
                }
                // All removals go through one editor and one commit, and the report is returned
                // only if that commit succeeds.
                if (deletions.isNotEmpty()) {
                    val editor = prefs.edit()
                    for (key in deletions) {
                        editor.remove(key)
                    }
                    if (!editor.commit()) {
                        return PruneFailed(OperationFailure(CallbackStoreOperation.PRUNE))
                    }
                }
                // The third count covers all scan failures, which prune never deletes.
                PruneSucceeded(
                    CallbackPruneReport(expired, acknowledged, loaded.failures.size),
                )
            }
        } }
    }
    private companion object {
        const val STORE_NAME = "mms_transport_callbacks"
        const val RECORD_PREFIX = "record_"
        const val CORRUPTION_DETAIL_PREFIX = "callback_record_corruption_detail_v1_"
        const val CORRUPTION_DETAIL_NOTICE = "callback_record_corruption_notice_v1"
        const val UNADDRESSABLE_CORRUPTION = "callback_record_corruption_unaddressable_v1"
        /**
         * Only classify reads this key: any value here marks the store corrupt, and a value other
         * than true also marks it malformed.
         */
        const val CORRUPTION_FLAG = "callback_corruption_present"
        const val LEGACY_CORRUPTION_DETAIL_PREFIX = "callback_corruption_detail_"
        const val LEGACY_QUARANTINE_DETAIL_KEY = "outgoing_quarantine_notice"
        const val LEGACY_UNADDRESSABLE = "callback_corruption_unaddressable"
        fun recordKey(token: String): String = "$RECORD_PREFIX$token"
        /**
         * Null when parsing fails or the record names a different token than its key, so a record
         * copied under another key counts as corrupt.
         */
        fun lookupRecord(
            encoded: String,
            requestedToken: String,
        ): ParsedRecord? = encoded.parseRecord()?.takeIf { it.identity.token == requestedToken }
        private val uncorrelatedNoticeKeys = setOf(
            "outgoing_uncorrelated_terminal_notice_v1.omitted_detail_count",
            "outgoing_uncorrelated_terminal_notice_v1.tombstones",
            "outgoing_uncorrelated_terminal_notice_v1.tombstone_overflow",
        )
        private val quarantineNoticeKeys = setOf(
            "outgoing_quarantine_notice.omitted_detail_count",
            "outgoing_quarantine_notice.tombstones",
            "outgoing_quarantine_notice.tombstone_overflow",
        )
        /**
         * Lives in the companion, so every store instance in the process serializes on the same
         * monitor.
         */
        private val lock = Any()

        // Notice format: "1|<first>|<last>|<count>", with first > 0, last >= first and count > 0.
        private fun String.parseNotice(): CorruptionNotice? {
            // Example: "1|5|9|2" gives first 5, last 9, count 2; "1|9|5|2" fails because last is
            // below first.
            if (length > 256) return null
            val parts = split('|')
            if (parts.size != 4 || parts[0] != "1") return null
            val first = parts[1].toLongOrNull()?.takeIf { it > 0L } ?: return null
            val last = parts[2].toLongOrNull()?.takeIf { it >= first } ?: return null
            val count = parts[3].toLongOrNull()?.takeIf { it > 0L } ?: return null
            return CorruptionNotice(first, last, count)
        }

        /**
         * Any flag or detail key that is present marks the store corrupt, and one with the wrong
         * type or value also marks it malformed; corrupt takes precedence. Only the size check
         * sets malformed on its own, so Degraded here means more than 1,024 entries with nothing
         * corrupt. Example: UNADDRESSABLE_CORRUPTION stored as the text "true" gives Corrupted.
         */
        private fun Map<String, Any?>.classify(): CallbackRecordHealth {
            var corrupt = false
            var malformed = false
            fun boolFlag(key: String) {
                if (containsKey(key)) {
                    corrupt = true
                    if (this[key] != true) malformed = true
                }
            }
            fun longFlag(key: String) {
                if (containsKey(key)) {
                    corrupt = true
                    // Only a Long of zero or more passes; an Int or a negative value is malformed.
                    if ((this[key] as? Long)?.let { it >= 0L } != true) malformed = true
                }
            }
            fun stringSetFlag(key: String) {
                if (containsKey(key)) {
                    corrupt = true
                    val value = this[key]
                    if (value !is Set<*> || value.any { it !is String }) malformed = true
                }
            }
            fun noticeFlag(key: String) {
                if (containsKey(key)) {
                    corrupt = true
                    if ((this[key] as? String)?.parseNotice() == null) malformed = true
                }
            }
            noticeFlag(CORRUPTION_DETAIL_NOTICE)
            noticeFlag(LEGACY_QUARANTINE_DETAIL_KEY)
            boolFlag(UNADDRESSABLE_CORRUPTION)
            boolFlag(LEGACY_UNADDRESSABLE)
            boolFlag(CORRUPTION_FLAG)
            longFlag("$CORRUPTION_DETAIL_NOTICE.omitted_detail_count")
            longFlag("$LEGACY_QUARANTINE_DETAIL_KEY.omitted_detail_count")
            stringSetFlag("$CORRUPTION_DETAIL_NOTICE.tombstones")
            stringSetFlag("$LEGACY_QUARANTINE_DETAIL_KEY.tombstones")
            boolFlag("$CORRUPTION_DETAIL_NOTICE.tombstone_overflow")
            boolFlag("$LEGACY_QUARANTINE_DETAIL_KEY.tombstone_overflow")
            if (size > 1_024) malformed = true
            if (keys.any {
                    it.startsWith(CORRUPTION_DETAIL_PREFIX) ||
                        it.startsWith(LEGACY_CORRUPTION_DETAIL_PREFIX)
                }
            ) {
                corrupt = true
            }
            // take(257) stops one past the limit, so a store with more than 256 record entries is
            // marked corrupt without decoding any of them.
            val records = entries.asSequence().filter { it.key.startsWith(RECORD_PREFIX) }.take(257).toList()
            if (records.size > 256) {
                corrupt = true
            } else if (records.any { (key, value) ->
                    val token = key.removePrefix(RECORD_PREFIX).takeIf(HexSupport::isValid)
                        ?: return@any true
                    (value as? String)?.let { lookupRecord(it, token) } == null
                }
            ) {
                corrupt = true
            }
            return when {
                corrupt -> CallbackRecordHealth.Corrupted
                malformed -> CallbackRecordHealth.Degraded
                else -> CallbackRecordHealth.Healthy
            }
        }
        /**
         * Checks cancellation before locking, then runs block under the shared lock. Any Exception
         * that block throws becomes onFailure(UnexpectedFailure(operation, error)), so callers get
         * a failure value instead of a throw.
         */
        private suspend fun <T> runGuarded(
            operation: CallbackStoreOperation,
            onFailure: (UnexpectedFailure) -> T,
            block: () -> T,
        ): T {
            coroutineContext.ensureActive()
            return try {
                synchronized(lock) { block() }
            } catch (error: Exception) {
                onFailure(UnexpectedFailure(operation, error))
            }
        }
    }
}
