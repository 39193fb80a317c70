/*
 * Searches the device SMS provider for message bodies containing a query string and validates each
 * returned row. search opens a cursor sorted newest first, and readMatches walks it, turning each
 * row into a RowOutcome. The first invalid row ends the search as a FailureResult. Valid rows are
 * checked again against the query in Kotlin and collected until the request limit is reached.
 * hasSmsPermission is a separate check that search does not call, so callers decide whether to
 * query.
 */
package app.search

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.Telephony
import androidx.core.content.ContextCompat
import app.messaging3.EventKind
import app.messaging3.fromSmsColumns
import app.validation.invalidRow
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class SmsSearchRepository(
    context: Context,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Holding the application context means the repository never keeps the caller's own context
     * alive.
     */
    private val context = context.applicationContext
    private val contentResolver: ContentResolver = this.context.contentResolver

    fun search(request: SmsSearchRequest): SearchResult {
        // Breaking date ties by _id gives equal timestamps a fixed order. A null cursor becomes a
        // ResolverUnavailable failure instead of an exception.
        val cursor =
            contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                columns,
                selection,
                selectionArgs(request.query),
                "date DESC, _id DESC",
            ) ?: return FailureResult(FailureReason.ResolverUnavailable)
        // The finally block closes the cursor on every exit, including when getColumnIndexOrThrow
        // throws inside readMatches.
        try {
            return readMatches(cursor, request)
        } finally {
            cursor.close()
        }
    }

    fun hasSmsPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED

    companion object {
        /**
         * readMatches looks these columns up by name, so their order here does not matter.
         */
        private val columns = arrayOf("_id", "thread_id", "address", "body", "date", "read", "type", "status", "sub_id")
        /**
         * The two placeholders are filled in order by selectionArgs: the escaped pattern, then the
         * draft message type to exclude.
         */
        private val selection = "LOWER(body) LIKE LOWER(?) ESCAPE '!' AND type != ?"
        /**
         * For example, the query 50%_off becomes the pattern %50!%!_off%, so % and _ match only
         * themselves.
         */
        private fun selectionArgs(query: String): Array<String> =
            arrayOf("%" + escapeLikeLiteral(query) + "%", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT.toString())

        // Escapes LIKE wildcards with '!' so the query is matched literally.
        private fun escapeLikeLiteral(literalQuery: String): String {
            val escaped = StringBuilder(literalQuery.length)
            for (char in literalQuery) {
                when (char) {
                    '!' -> escaped.append("!!")
                    '%' -> escaped.append("!%")
                    '_' -> escaped.append("!_")
                    else -> escaped.append(char)
                }
            }
            return escaped.toString()
        }

        // Stops at the first invalid row and reports it as the search failure.
        private fun readMatches(cursor: Cursor, request: SmsSearchRequest): SearchResult {
            val idColumn = cursor.getColumnIndexOrThrow("_id")
            val threadIdColumn = cursor.getColumnIndexOrThrow("thread_id")
            val addressColumn = cursor.getColumnIndexOrThrow("address")
            val bodyColumn = cursor.getColumnIndexOrThrow("body")
            val dateColumn = cursor.getColumnIndexOrThrow("date")
            val readColumn = cursor.getColumnIndexOrThrow("read")
            val typeColumn = cursor.getColumnIndexOrThrow("type")
            val statusColumn = cursor.getColumnIndexOrThrow("status")
            val subIdColumn = cursor.getColumnIndexOrThrow("sub_id")
            val matches = ArrayList<SmsSearchMatch>(request.limit)
            // With a limit of 0 or less, no row is read and the result is empty.
            while (matches.size < request.limit && cursor.moveToNext()) {
                // A null status is passed on as -1, so fromSmsColumns always receives an Int.
                val status = if (cursor.isNull(statusColumn)) -1 else cursor.getInt(statusColumn)
                val messageId = cursor.getLong(idColumn)
                val threadId = cursor.getLong(threadIdColumn)
                val address = cursor.getString(addressColumn)
                val body = cursor.getString(bodyColumn)
                val timestampMillis = cursor.getLong(dateColumn)
                val read = cursor.getInt(readColumn)
                val type = cursor.getInt(typeColumn)
                // sub_id is read as a Long so that values outside the Int range are caught by
                // validation rather than silently truncated.
                val subscriptionId = cursor.getLong(subIdColumn)
                // The checks run in order and only the first failing field is reported. An invalid
                // id is reported with null because the id itself cannot identify the row.
                val outcome: RowOutcome =
                    when {
                        messageId <= 0L -> invalidRow(null, SmsRowField.MESSAGE_ID)
                        threadId <= 0L -> invalidRow(messageId, SmsRowField.THREAD_ID)
                        address == null || address.isBlank() -> invalidRow(messageId, SmsRowField.ADDRESS)
                        body == null || body.isEmpty() -> invalidRow(messageId, SmsRowField.BODY)
                        timestampMillis <= 0L -> invalidRow(messageId, SmsRowField.TIMESTAMP)
                        read != 0 && read != 1 -> invalidRow(messageId, SmsRowField.READ)
                        subscriptionId !in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() ->
                            invalidRow(messageId, SmsRowField.SUBSCRIPTION_ID)
                        else ->
                            SuccessResult(
                                SmsSearchMatch(
                                    messageId,
                                    threadId,
                                    address,
                                    body,
                                    timestampMillis,
                                    read == 1,
                                    EventKind.fromSmsColumns(type, status),
                                    subscriptionId.toInt(),
                                ),
                            )
                    }
                when (outcome) {
                    is SuccessResult -> {
                        val match = outcome.match
                        // This second filter can drop rows that the SQL LIKE accepted, because SQL
                        // LOWER and Kotlin's ignoreCase may fold case differently. Dropped rows do
                        // not count toward the limit.
                        if (match.body.contains(request.query, ignoreCase = true)) {
                            matches.add(match)
                        }
                    }
                    is InvalidResult -> return FailureResult(outcome.failure)
                }
            }
            // May be empty when no rows match, in which case it is still a success rather than a
            // failure.
            return SearchMatchesResult(matches)
        }
    }
}

// Outcome of validating a single provider row.
sealed interface RowOutcome
