/*
 * Suspends on the store's dao fetch for the id and returns the result untyped.
 */
package app.messaging3

internal suspend fun ownerFetchCoroutine(
    store: ThreadStore,
    id: Long,
): Any? =
    store.dao.fetch(
        id,
    )
