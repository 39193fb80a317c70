/*
 * Wraps SendAfterPromotionCoroutine so that stopping the promotion job and the draft save that
 * follows both run to the end, even if the calling coroutine is cancelled.
 */
package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs [SendAfterPromotionCoroutine] in the [NonCancellable] context. */
internal class PromotedSendCoroutine(
    private val promotion: Job?,
    private val activity: ConversationActivity,
    private val target: ConversationRef,
    private val text: String,
    private val conversationId: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The delegate object serves directly as the withContext block and receives the new scope.
        withContext(
            NonCancellable,
        SendAfterPromotionCoroutine(promotion, activity, target, text, conversationId),
        )
    }
}
