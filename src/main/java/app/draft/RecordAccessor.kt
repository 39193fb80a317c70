/*
 * Loads or deletes one stored delivery issue in DeliveryIssueRepository, keyed by outbox record
 * id, and reports SyncEntry, Failure or Corrupted. The public constructor that is used picks the
 * action: (recordId, store) loads and (store, recordId) deletes. Both work on the repository's
 * SharedPreferences and its index, and every write is committed synchronously, with a failed
 * commit giving Failure.
 */
package app.draft

import android.content.SharedPreferences
import mms.codec.IssueCodec
import mms.staging.DurablePreferenceCorruption
import mms.staging.IssueKeys

class RecordAccessor private constructor(
    val kind: Int,
    val store: DeliveryIssueRepository,
    val recordId: Long,
) : Function0<Any?> {

    constructor(recordId: Long, store: DeliveryIssueRepository) : this(0, store, recordId)

    constructor(store: DeliveryIssueRepository, recordId: Long) : this(1, store, recordId)

    override fun invoke(): Any? =
        when (kind) {
            0 -> loadDurableIssue()
            else -> {
                val repository = store
                val key = DeliveryIssueRepository.issueKey(recordId)
                val editor = repository.prefs.edit()
                editor.remove(key)
                val hash = IssueKeys.hashKey(key)
                editor.remove(repository.store.entryKey(hash))
                val orderKeys = (repository.store.backing as SharedPreferences).all[repository.store.orderKey()]
                    ?.let { it as? Set<*> }
                    ?.filterIsInstance<String>() ?: emptyList<String>()

                // Only the first order entry equal to the hash is dropped; for example, [a, h, b]
                // with hash h becomes [a, b].
                var removedDuplicate = false
                val filtered = orderKeys.filter { candidate ->
                    val keep = removedDuplicate || candidate != hash
                    if (!keep) removedDuplicate = true
                    keep
                }
                editor.putStringSet(repository.store.orderKey(), filtered.toSet())
                if (editor.commit()) SyncEntry(kotlin.Unit) else Failure
            }
        }

    private fun loadDurableIssue(): Any? {
        // Non-positive ids skip every lookup and yield Failure.
        var outcome: Any? = Failure
        if (recordId > 0L) {
            val key = DeliveryIssueRepository.issueKey(recordId)
            val prefs = store.prefs
            val stored = prefs.all[key]
            val index = store.store
            // With no stored value and no index entry the record counts as absent, giving
            // SyncEntry(null); with no value but an index entry, control falls through to
            // Corrupted.
            if (stored == null) {
                if (!index.hasEntry(IssueKeys.hashKey(key))) {
                    return SyncEntry(null)
                }
            } else {
                val isString = stored is String
                val issue = (stored as? String)?.let { IssueCodec.parse(it, recordId) }
                if (issue != null) {
                    return SyncEntry(issue)
                }
                // Unreadable record: report it as a corruption instead of keeping it.
                val editor = prefs.edit()
                // The reason is malformed-record when a String failed to parse and
                // non-string-value for any other stored type; a failed commit returns Failure,
                // otherwise the result is Corrupted.
                index.writeCorruptions(
                    editor,
                    IssueCodec.singleton(
                        DurablePreferenceCorruption(
                            key,
                            IssueKeys.hashKey(key),
                            if (isString) "malformed-record" else "non-string-value",
                            stored,
                        ),
                    ),
                    false,
                    emptySet(),
                )
                if (!editor.commit()) {
                    return outcome
                }
            }
            outcome = Corrupted
        }
        return outcome
    }
}
