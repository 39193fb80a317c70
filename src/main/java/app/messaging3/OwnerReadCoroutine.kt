/*
 * Suspends on the store's repository read for the id and returns the result untyped.
 */
package app.messaging3

internal suspend fun ownerReadCoroutine(
    store: ThreadStore,
    id: Long,
): Any? =
    store.repository.read(
        id,
    )
