/*
 * A suspend function object that defers a draft save, so the save happens only if the coroutine
 * survives the wait.
 */
package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Waits 600 ms, then saves the draft. */
internal class DelayedSendCoroutine(
    private val activity: ConversationActivity,
    private val target: ComposerTarget,
    private val text: String,
    private val conversationId: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // delay is cancellable, so cancelling the coroutine within these 600 ms ends it before
        // saveDraft runs.
        delay(600L)
        // Passes true as the last argument, where SendAfterPromotionCoroutine passes false.
        activity.saveDraft(target, text, conversationId, true)
    }
}
