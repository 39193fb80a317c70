/*
 * Reloads one thread into the owner's cache while holding the owner's mutex, then calls
 * writeStoredList.
 */
package app.conversation

import app.lookup.ThreadLookup
import kotlinx.coroutines.sync.withLock

internal class ConversationSnippetLoader(private val owner: ConversationListCache2, private val threadId: Long) {
    /**
     * The cached category overrides the loaded one, a Found null value removes the thread, and
     * Empty or Failed lookups change nothing.
     */
    suspend fun load() { owner.mutex.withLock { when (val lookup = owner.repository.loadConversation(threadId)) { is ThreadLookup.Found -> { val category = owner.cache.current()?.firstOrNull { it.threadId == threadId }?.category; owner.cache.updateConversation(threadId, lookup.value?.copy(category = category)); owner.writeStoredList() }; ThreadLookup.Empty, is ThreadLookup.Failed -> Unit } } }
}
