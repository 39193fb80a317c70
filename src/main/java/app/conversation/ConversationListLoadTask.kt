/*
 * Loads the thread list on the repository's IO dispatcher for the conversation list fragment. On
 * success it resolves contact names, then hands the result to both the fragment and the app-wide
 * cache before rendering.
 */
package app.conversation

import android.util.Log
import app.result.ThreadList
import com.lannerix.jennamessages.JennaMessagesApplication
import kotlinx.coroutines.withContext

internal class ConversationListLoadTask(
    private val activity: ConversationListFragment,
    private val cachedConversations: List<Conversation>?,
) {
    suspend fun run() {
        val repository = activity.conversationRepository
        when (
            val result = withContext(repository.ioDispatcher) {
                CallbackOutcome(repository)
            }
        ) {
            is ThreadList.Success -> {
                val loaded = activity.resolveContactNames(result.conversations)
                activity.conversations = loaded
                (activity.requireContext().applicationContext as JennaMessagesApplication)
                    .conversationListCache.setConversations(loaded)
                activity.renderConversations()
            }
            // The empty state appears only when no cached list was shown, so an empty or failed
            // load keeps cached rows on screen.
            ThreadList.Empty -> if (cachedConversations == null) activity.showEmptyState()
            is ThreadList.Failure -> {
                Log.e("ConversationList", "Conversations could not be loaded", result.error)
                if (cachedConversations == null) activity.showEmptyState()
            }
        }
    }
}
