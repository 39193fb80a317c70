/*
 * Under the store mutex, reads one retrieved page of size 100, optionally for one thread, and
 * returns the distinct subscription IDs of its rows in first-seen order, with the extra rows and
 * the next-page key.
 */
package app.mms2

import kotlinx.coroutines.sync.withLock

private suspend fun MmsStore.threadRecipientsContinuation(
    threadId: Long?,
): ThreadRecipientsResult = mutex.withLock {
    val recordResult = queryRetrievedPage(
        requestedSubscriptionId = null,
        pageSize = 100,
        selectedThreadId = threadId,
    )
    val subscriptionIds = linkedSetOf<Int>()
    recordResult.rows.forEach { row -> row.subscriptionId?.let(subscriptionIds::add) }
    ThreadRecipientsResult(
        subscriptionIds,
        recordResult.extraRows,
        recordResult.nextPageKey(100),
    )
}
