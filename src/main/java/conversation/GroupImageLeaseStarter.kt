package conversation

import app.messaging3.GroupMms
import app.messaging3.GroupMmsComposerLeaseTarget
import app.messaging3.imageLeaseCoroutine
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.CoroutineScope

/**
 * The attachment job loadConversation launches for a group: looks up the image lease of the
 * resolved group's owner and applies it to the composer ([imageLeaseCoroutine]).
 */
internal class GroupImageLeaseStarter(
    private val activity: ConversationActivity,
    private val group: GroupMms,
    private val resolved: GroupMmsComposerLeaseTarget,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        imageLeaseCoroutine(resolved, activity, resolved.ownerKey, group)
    }
}
