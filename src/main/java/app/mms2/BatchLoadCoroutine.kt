/*
 * Loads up to 64 rows after an optional message id under FailureMapper's shared mutex, builds an
 * outgoing record per row, and gathers page and malformed-row failures into the result along with
 * a resume id.
 */
package app.mms2

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

internal suspend fun loadBatch(
    source: MmsStore,
    afterMessageId: Long?,
): BatchResult = FailureMapper.mutex.withLock {
    val page = MmsStore.loadPage(
        source = source,
        afterMessageId = afterMessageId,
        limit = 64,
    )
    val records = page.rows
    val pageFailures = page.failures
    // A copy, so the row failures appended below leave page.failures untouched.
    val rowFailures = ArrayList(pageFailures)
    val built = buildList(records.size) {
        records.forEach { row ->
            coroutineContext.ensureActive()
            try {
                add(MmsStore.buildOutgoingRecord(source = source, row = row))
            } catch (failure: MmsException) {
                // Only malformed-row reasons are recorded; any other failure is rethrown and ends
                // the whole batch.
                when (val reason = failure.reason) {
                    is MmsMalformedProviderRow ->
                        rowFailures += FailureMapper.toTextItem(reason)
                    else -> throw failure
                }
            }
        }
    }
    // Failures found while building belong to records whose ids are already counted
    val observedIds = records.map { row -> row.messageId } +
        pageFailures.mapNotNull { failure -> failure.messageId }
    // Null when the page had neither rows nor any failure carrying a message id.
    val lastId = observedIds.maxOrNull()
    // Only a full page means more rows may follow
    val nextId = if (page.rowCount == 64) lastId else null
    BatchResult(built, rowFailures, nextId = nextId)
}
