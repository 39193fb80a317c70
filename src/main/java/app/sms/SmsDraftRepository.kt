package app.sms

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.Telephony

/** A thread's SMS text draft: a type-3 row of the SMS provider, read as a whole. */
data class SmsDraft(
    val id: Long,
    val threadId: Long,
    val address: String?,
    val body: String,
    val date: Long,
)

/** What deleting an exact draft snapshot found. */
sealed interface DraftDeletion

/** The snapshot's row was deleted. */
object DraftDeleted : DraftDeletion

/** The row is still there but one of its columns changed since the snapshot: it was kept. */
object DraftChanged : DraftDeletion

/** The row no longer exists. */
object DraftAlreadyGone : DraftDeletion

/** The lookup of a draft row by id alone. */
sealed interface RowLookup

object RowPresent : RowLookup

object RowAbsent : RowLookup

object QueryUnavailable : RowLookup

/**
 * The SMS text drafts of the conversation screen, one per thread, kept as draft rows of the
 * Telephony SMS provider (so the platform and other apps see them as the thread's draft).
 */
class SmsDraftRepository(context: Context) {
    private val store = SmsMessageStore(context.applicationContext)
    val resolver: ContentResolver = store.resolver

    suspend fun <T> runOperation(operation: String, block: () -> SmsResult<T>): SmsResult<T> =
        store.runOperation(operation, block)

    /** The thread's latest draft, or null when it has none. */
    suspend fun loadDraft(threadId: Long): SmsResult<SmsDraft?> = runOperation("load draft") {
        queryDrafts(threadId)?.let { ValueHolder(it.firstOrNull()) } ?: Failure(NullCursor)
    }

    /** Keeps body as the thread's one draft: the latest draft row is rewritten, older ones removed. */
    suspend fun saveDraft(threadId: Long, address: String, body: String): SmsResult<SmsDraft> =
        runOperation("save draft") {
            val existing = queryDrafts(threadId) ?: return@runOperation Failure(NullCursor)
            val date = System.currentTimeMillis()
            val values = ContentValues().apply {
                put(Telephony.TextBasedSmsColumns.THREAD_ID, threadId)
                put(Telephony.TextBasedSmsColumns.ADDRESS, address)
                put(Telephony.TextBasedSmsColumns.BODY, body)
                put(Telephony.TextBasedSmsColumns.DATE, date)
                put(Telephony.TextBasedSmsColumns.READ, 1)
                put(Telephony.TextBasedSmsColumns.SEEN, 1)
                put(Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT)
            }
            val latest = existing.firstOrNull()
            val id = if (latest != null) {
                val updated = resolver.update(
                    ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, latest.id),
                    values,
                    null,
                    null,
                )
                if (updated != 1) return@runOperation Failure(UnexpectedRowCount("update draft", updated))
                latest.id
            } else {
                val uri = resolver.insert(Telephony.Sms.Draft.CONTENT_URI, values)
                    ?: return@runOperation Failure(ProviderRejected("insert draft"))
                ContentUris.parseId(uri).takeIf { it > 0L }
                    ?: return@runOperation Failure(ProviderRejected("parse draft id"))
            }
            existing.drop(1).forEach { older ->
                resolver.delete(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, older.id), null, null)
            }
            ValueHolder(SmsDraft(id, threadId, address, body, date))
        }

    /** Deletes every draft row of the thread (run it through [runOperation]). */
    fun deleteStoredDraft(threadId: Long): SmsResult<Int> =
        ValueHolder(
            resolver.delete(
                Telephony.Sms.CONTENT_URI,
                "thread_id = ? AND type = ?",
                arrayOf(threadId.toString(), Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT.toString()),
            ),
        )

    /**
     * Deletes the draft only if its row still holds exactly the snapshot, so a draft edited since it
     * was read is kept.
     */
    suspend fun deleteDraft(target: SmsDraft): SmsResult<DraftDeletion> = runOperation("delete exact draft") {
        val address = target.address
        val arguments = mutableListOf(
            target.id.toString(),
            target.threadId.toString(),
            Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT.toString(),
            target.body,
            target.date.toString(),
        )
        // "= ?" never matches NULL, so a null address is matched with IS NULL and adds no argument.
        val where = buildString {
            append("_id = ? AND thread_id = ? AND type = ? AND body = ? AND date = ?")
            if (address == null) {
                append(" AND address IS NULL")
            } else {
                append(" AND address = ?")
                arguments += address
            }
        }
        when (val deleted = resolver.delete(Telephony.Sms.CONTENT_URI, where, arguments.toTypedArray())) {
            0 -> {
                // Nothing matched exactly: a row still found by id alone was changed, none is gone.
                val uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, target.id)
                val lookup = resolver.query(uri, arrayOf("_id"), null, null, null)
                    ?.use { rows -> if (rows.moveToFirst()) RowPresent else RowAbsent }
                    ?: QueryUnavailable
                when (lookup) {
                    RowPresent -> ValueHolder(DraftChanged)
                    RowAbsent -> ValueHolder(DraftAlreadyGone)
                    QueryUnavailable -> Failure(ProviderUnavailable)
                }
            }
            1 -> ValueHolder(DraftDeleted)
            else -> Failure(UnexpectedRowCount("delete exact draft", deleted))
        }
    }

    /** The thread's drafts, newest first; null when the provider gives no cursor. */
    private fun queryDrafts(threadId: Long): List<SmsDraft>? =
        resolver.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(
                Telephony.Sms._ID,
                Telephony.Sms.THREAD_ID,
                Telephony.Sms.ADDRESS,
                Telephony.Sms.BODY,
                Telephony.Sms.DATE,
            ),
            "thread_id = ? AND type = ?",
            arrayOf(threadId.toString(), Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT.toString()),
            "date DESC, _id DESC",
        )?.use { rows ->
            val drafts = ArrayList<SmsDraft>()
            while (rows.moveToNext()) {
                drafts += SmsDraft(
                    rows.getLong(0),
                    rows.getLong(1),
                    rows.getString(2),
                    rows.getString(3).orEmpty(),
                    rows.getLong(4),
                )
            }
            drafts
        }
}

/** The screen and the send path name the SMS draft Draft. */
typealias Draft = SmsDraft
