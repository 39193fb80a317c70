/*
 * Suspend function object that runs a draft save only after any running promotion job has fully
 * stopped.
 */
package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/** Cancels and joins the promotion job, if any, then saves the draft. */
class SendAfterPromotionCoroutine(
    private val promotion: Job?,
    private val activity: ConversationActivity,
    private val target: ComposerTarget,
    private val text: String,
    private val conversationId: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // cancelAndJoin waits for the job to complete, so the save cannot overlap the promotion; a
        // null job goes straight to saving.
        promotion?.cancelAndJoin()
        // Passes false as the last argument, where DelayedSendCoroutine passes true.
        activity.saveDraft(target, text, conversationId, false)
    }
}
