/*
 * Loads the thread's conversation, caches the loaded snapshot under the thread id and binds it to
 * the activity. A failed load shows the empty conversation only when no draft was supplied.
 */
package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.coroutineScope
import app.messaging3.ContentState as LoadedConversation
import app.messaging3.Failure3 as ReasonedResult

class DraftRestoreJob(
  private val activity: ConversationActivity,
  private val threadId: Long,
  private val restoreDraft: Boolean,
  private val draft: ComposerDraft?,
) {
  suspend operator fun invoke() {
    val result = coroutineScope {
      activity.timelineController.loadConversation(threadId)
    }
    when (result) {
      is LoadedConversation -> {
        // Writes to the shared cache hold the DraftCache lock.
        synchronized(DraftCache) { DraftCache.cache[threadId] = result.snapshot }
        // The flag is true when restoreDraft is set or a draft was passed, e.g. restoreDraft false
        // with a draft still gives true.
        activity.bindConversationState(result.snapshot, restoreDraft || draft != null)
      }
      is ReasonedResult -> {
        if (draft == null) {
          activity.showEmptyConversation()
        }
      }
      else -> throw NoWhenBranchMatchedException()
    }
  }
}
