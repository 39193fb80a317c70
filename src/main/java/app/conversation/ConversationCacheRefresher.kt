package app.conversation

class ConversationCacheRefresher(private val owner: ConversationListStore) {
    suspend fun refresh() {
        // Failures are not caught here and reach the caller.
        owner.reconcileUntilIdle()
    }
}
