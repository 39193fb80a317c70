package conversation

import app.messaging3.ComposerImageOutgoingFence
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * The body startLoad launches: recovers the composer image an outgoing [fence] still holds, then
 * frees the screen's load slot (only this load clears it) and refreshes the controls.
 */
internal class OutgoingFenceLoad(
    private val activity: ConversationActivity,
    private val fence: ComposerImageOutgoingFence,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            activity.acquireComposerImage(fence.target, null)
        } finally {
            if (activity.loadJob === scope.coroutineContext[Job]) activity.loadJob = null
            activity.updateControls()
        }
    }
}
