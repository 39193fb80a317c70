/*
 * Holds the latest conversation list. Reads through the volatile field need no lock, while the two
 * writers are synchronized so neither loses the other's change.
 */
package app.conversation

class ConversationListCache {
    @Volatile
    var conversations: List<Conversation>? = null
        private set
    fun current(): List<Conversation>? = conversations
    @Synchronized fun setConversations(conversations: List<Conversation>) { this.conversations = conversations }
    @Synchronized fun updateConversation(threadId: Long, conversation: Conversation?) {
        // The thread's old entry is dropped first, so an update replaces it and a null
        // conversation removes it; the result is newest first.
        var updated: List<Conversation> = conversations.orEmpty().filterNot { it.threadId == threadId }
        if (conversation != null) {
            updated = (updated + conversation).sortedWith(compareByDescending { it.timestampMillis })
        }
        conversations = updated
    }
}
