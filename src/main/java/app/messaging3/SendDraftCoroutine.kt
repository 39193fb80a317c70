package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs [deliver] in the [NonCancellable] context. */
internal class SendDraftCoroutine(
    private val activity: ConversationActivity,
    private val target: ComposerTarget,
    private val text: String,
    private val conversationId: Long,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; text and conversationId reach deliver unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(NonCancellable) { activity.deliver(text, target, conversationId) }
    }
}
