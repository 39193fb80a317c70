/*
 * Stores why outgoing MMS messages failed, one string entry per message id, in a private
 * SharedPreferences file, and detects damaged entries. record writes the token from signedToken
 * under issueKey. scanSafely reads every entry through scanIssues, which turns unreadable issue
 * entries and ill-typed bookkeeping entries into DurablePreferenceCorruption values. persistIssues
 * hands those values to IssueStore and writes them in one commit. record, scans and
 * loadJournalSafely all take the companion LOCK, so they never interleave with each other.
 */
package app.draft

import android.content.Context
import app.draft.store.IssueStore
import app.mms3.MmsTransactionId
import mms.staging.DurablePreferenceCorruption
import mms.staging.describeCoordinate
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal class DeliveryIssueRepository(context: Context) {

    /**
     * Using applicationContext keeps the preferences from holding a shorter-lived Context such as
     * an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val clock: () -> Long = CurrentTimeSource.instance
    /**
     * IssueStore shares these preferences and this clock; the bookkeeping keys checked in
     * scanIssues begin with the key names passed here.
     */
    private val store = IssueStore(
        prefs,
        "delivery_issue_corruption_detail_",
        "delivery_issue_corruption_notice",
        "delivery_issue_corruption_unaddressable",
        clock,
        3,
    )

    suspend fun scanSafely(): IssueLoadResult {
        val read = { LoadedIssues(scanIssues()) }
        // Cancellation is checked before blocking on LOCK, because nothing inside the synchronized
        // block can observe it.
        coroutineContext.ensureActive()
        return try {
            synchronized(LOCK) { read() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not reported as IssueLoadFailed. Every other
            // exception becomes IssueLoadFailed.
            throw e
        } catch (e: Exception) {
            IssueLoadFailed
        }
    }

    /**
     * Returns true without writing when there is no corruption. Otherwise it returns commit's
     * result, which is false when the write did not reach storage.
     */
    fun persistIssues(scan: IssueScan): Boolean {
        val failures = scan.corruptions
        if (failures.isEmpty()) {
            return true
        }
        return prefs.edit()
            .also { edit ->
                store.putCorruptions(
                    edit = edit,
                    failures = failures,
                    unaddressableCorruptionDetected = scan.unaddressableCorruptionDetected,
                    emptySet(),
                )
            }
            .commit()
    }

    /**
     * Records why an outgoing MMS did not go out, one issue per provider message (a later one
     * replaces it). Null when the write was not committed.
     */
    fun record(
        messageId: Long,
        subscriptionId: Int,
        transactionId: MmsTransactionId,
        cause: FailureCause,
    ): OutgoingMmsDeliveryIssue? = synchronized(LOCK) {
        val issue = OutgoingMmsDeliveryIssue(messageId, subscriptionId, transactionId, cause, clock())
        // commit is synchronous, so a non-null result means the entry was written.
        if (prefs.edit().putString(issueKey(messageId), signedToken(issue)).commit()) issue else null
    }

    private fun scanIssues(): IssueScan {
        val issues = ArrayList<OutgoingMmsDeliveryIssue>()
        val corruptions = ArrayList<DurablePreferenceCorruption>()
        var unaddressableCorruptionDetected = false
        // Sorting by key gives issues and corruptions a stable order. Keys without the issue
        // prefix are skipped here and the bookkeeping keys are checked below.
        prefs.all.toSortedMap().forEach { (key, rawValue) ->
            if (!key.startsWith(ISSUE_KEY_PREFIX)) return@forEach
            // Keys without a positive message id cannot be tied back to an issue.
            val messageId = key.removePrefix(ISSUE_KEY_PREFIX)
                .toLongOrNull()
                ?.takeIf { it > 0L }
            // Worked cases: issue_42 holding a string that parseSignedToken accepts becomes an
            // issue. issue_42 holding a non-string is reported as non-string-value. issue_0 and
            // issue_abc yield no id, so they become corruptions and set the unaddressable flag,
            // which then stays true.
            val issue = messageId
                ?.let { id -> (rawValue as? String)?.let { parseSignedToken(it, id) } }
            if (issue == null) {
                unaddressableCorruptionDetected = unaddressableCorruptionDetected || messageId == null
                corruptions += DurablePreferenceCorruption(
                    activeKey = key,
                    quarantineId = describeCoordinate(key),
                    reason = if (rawValue is String) "malformed-record" else "non-string-value",
                    opaqueValue = rawValue,
                )
            } else {
                issues += issue
            }
        }
        // Bookkeeping entries written by the store must keep their expected types.
        val metadata = prefs.all
        // Each bookkeeping key may be absent; only a value that is present with the wrong type or
        // range is reported.
        val metadataCorruptions = buildList<DurablePreferenceCorruption> {
            val omittedDetailCount = metadata[OMITTED_DETAIL_COUNT_KEY]
            // The count must be a non-negative Long, so both an Int 3 and a Long -1 are reported.
            if (omittedDetailCount != null && (omittedDetailCount !is Long || omittedDetailCount < 0L)) {
                add(
                    DurablePreferenceCorruption(
                        activeKey = OMITTED_DETAIL_COUNT_KEY,
                        quarantineId = describeCoordinate(OMITTED_DETAIL_COUNT_KEY),
                        reason = "malformed-metadata",
                        opaqueValue = omittedDetailCount,
                    )
                )
            }
            val tombstones = metadata[TOMBSTONES_KEY]
            // The value must be a set holding only strings; an empty set passes.
            if (tombstones != null && !(tombstones is Set<*> && tombstones.all { it is String })) {
                add(
                    DurablePreferenceCorruption(
                        activeKey = TOMBSTONES_KEY,
                        quarantineId = describeCoordinate(TOMBSTONES_KEY),
                        reason = "malformed-metadata",
                        opaqueValue = tombstones,
                    )
                )
            }
            val tombstoneOverflow = metadata[TOMBSTONE_OVERFLOW_KEY]
            // These flags are valid only as true, so a stored false is reported like any other
            // value.
            if (tombstoneOverflow != null && tombstoneOverflow != true) {
                add(
                    DurablePreferenceCorruption(
                        activeKey = TOMBSTONE_OVERFLOW_KEY,
                        quarantineId = describeCoordinate(TOMBSTONE_OVERFLOW_KEY),
                        reason = "malformed-metadata",
                        opaqueValue = tombstoneOverflow,
                    )
                )
            }
            val unaddressable = metadata[UNADDRESSABLE_KEY]
            if (unaddressable != null && unaddressable != true) {
                add(
                    DurablePreferenceCorruption(
                        activeKey = UNADDRESSABLE_KEY,
                        quarantineId = describeCoordinate(UNADDRESSABLE_KEY),
                        reason = "malformed-metadata",
                        opaqueValue = unaddressable,
                    )
                )
            }
        }
        metadataCorruptions.forEach { failure ->
            corruptions += failure
        }
        // Any metadata corruption also sets the unaddressable flag, even when every issue entry
        // parsed.
        return IssueScan(
            issues,
            corruptions,
            unaddressableCorruptionDetected || metadataCorruptions.isNotEmpty(),
        )
    }

    companion object {
        const val PREFERENCES_NAME = "outgoing_mms_delivery_issues"
        const val ISSUE_KEY_PREFIX = "issue_"
        const val OMITTED_DETAIL_COUNT_KEY = "delivery_issue_corruption_notice.omitted_detail_count"
        const val TOMBSTONES_KEY = "delivery_issue_corruption_notice.tombstones"
        const val TOMBSTONE_OVERFLOW_KEY = "delivery_issue_corruption_notice.tombstone_overflow"
        const val UNADDRESSABLE_KEY = "delivery_issue_corruption_unaddressable"
        /**
         * Lives in the companion, so repositories created separately still serialize on the same
         * lock.
         */
        val LOCK = Any()

        /**
         * Runs block under the same LOCK and with the same cancellation handling as scanSafely.
         * Other exceptions yield RecoveryPlanUnavailable.
         */
        suspend fun loadJournalSafely(block: () -> RecoveryPlan): RecoveryPlan {
            coroutineContext.ensureActive()
            return try {
                synchronized(LOCK) { block() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                RecoveryPlanUnavailable
            }
        }

        /**
         * For example, 42 gives issue_42, which scanIssues parses back to 42.
         */
        fun issueKey(messageId: Long): String = ISSUE_KEY_PREFIX + messageId

    }
}
