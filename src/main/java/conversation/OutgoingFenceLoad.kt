package conversation

import app.messaging3.ComposerImageOutgoingFence
import app.messaging3.conversationCleanupCoroutine
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.CoroutineScope

/**
 * The body startLoad launches (app.messaging3.conversationCleanupCoroutine): recovers the composer
 * image an outgoing [fence] still holds, then frees the screen's load slot and refreshes the
 * status text and controls.
 */
internal class OutgoingFenceLoad(
    private val activity: ConversationActivity,
    private val fence: ComposerImageOutgoingFence,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = conversationCleanupCoroutine(activity, fence)
}
