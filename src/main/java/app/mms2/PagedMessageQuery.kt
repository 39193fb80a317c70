/*
 * Reads one page of up to 100 messages with fixed m_type and msg_box values, highest id first,
 * while holding the shared MmsProviderStore.log mutex. Each header is converted into a
 * notification indication, and rows that fail as malformed are collected as issues instead of
 * ending the page. When the page comes back full, the result carries the lowest id seen, which a
 * caller can pass back as beforeId to read the next page.
 */
package app.mms2

import kotlinx.coroutines.sync.withLock

internal class PagedMessageQuery(
    private val repository: MmsProviderStore,
    private val beforeId: Long?,
) {
    /**
     * The lock spans both the query and the conversion, so no other holder of the same mutex runs
     * between them.
     */
    suspend fun run(): QueryResult {
        MmsProviderStore.log.withLock {
            val limit = 100
            val selection = buildString {
                append("m_type = ?")
                append(" AND msg_box = ?")
                // The clause and its argument are added under the same condition, which keeps the
                // placeholders and the arguments in matching order.
                if (beforeId != null) {
                    append(" AND _id < ?")
                }
            }
            val args = buildList {
                add("130")
                add("1")
                if (beforeId != null) {
                    add(beforeId.toString())
                }
            }
            val page = repository.queryMessages(
                selection = selection,
                selectionArgs = args.toTypedArray(),
                sortOrder = "_id DESC LIMIT $limit",
            )
            val headers = page.headers
            val issues = page.issues.toMutableList()
            val pending = headers.mapNotNull { header ->
                try {
                    header.toNotificationIndication()
                } catch (failure: InvalidDraftException) {
                    // Only malformed-row reasons become issues; any other reason is rethrown and
                    // aborts the whole page.
                    val malformedRow = failure.reason as? MmsMalformedProviderRow ?: throw failure
                    issues += malformedRow.toTextItem()
                    null
                }
            }
            // A full page means more rows may follow below the lowest id seen.
            val nextId = if (page.cursor == limit) (headers.map { header -> header.messageId } + page.issues.mapNotNull { item -> item.messageId }).minOrNull() else null
            return QueryResult(pending, issues, nextId)
        }
    }
}
