/*
 * Forwards a refresh to the owner's reconcileUntilIdle, adding no error handling.
 */
package app.conversation

internal class ConversationCacheRefresher(private val owner: ConversationListCache2) {
    suspend fun refresh() {
        owner.reconcileUntilIdle()
    }
}
