/*
 * Finishes the conversation screen by adopting a staged composer image, after stopping any earlier
 * job. Once the image resolves and the conversation has a thread id, an empty threadKey leads to
 * blank adoption, and a non-empty one leads to adopting the image into the thread draft. Each
 * failure shows a status string and leaves the screen open. Only success paths call finish.
 */
package app.messaging3

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.Job
import android.util.Log
import app.composer.image.ComposerImageToken
import app.composer.image.ProviderAdopted
import leasekey.buildLeaseKey
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity

internal class ComposerImageAdoptExit(
    private val job: Job?,
    private val token: ComposerImageToken,
    private val activity: ConversationActivity,
    private val target: ConversationRef,
    private val threadKey: String,
) {
    suspend fun run() {
        // cancelAndJoin suspends until the earlier job has completed, so the staged image is
        // resolved only after that job has stopped.
        job?.let { it.cancelAndJoin() }
        val resolved = activity.resolveStagedImage(token, target)
        val threadId = activity.conversation?.threadId
        // A missing image or thread id ends the exit here, and nothing is passed to the lease
        // coordinator.
        if (resolved == null || threadId == null) {
            activity.showStatus(R.string.error_unsupported_media)
            return
        }
        // With no thread key, the image is adopted with an empty body instead of into a thread
        // draft.
        if (threadKey.isEmpty()) {
            // A provider-adopted image closes the screen directly, without calling the lease
            // coordinator.
            if (resolved is ProviderAdopted) {
                activity.finish()
                return
            }
            when (val result = activity.groupMmsComposerImageLeaseCoordinator.adoptBlank(
                target,
                buildLeaseKey(threadId, target),
                token,
                "",
            )) {
                is Removed -> {
                    // A Removed result clears the activity state and drops the pending load
                    // request before the screen closes.
                    activity.tryClearState()
                    activity.activeLoadRequest = null
                    activity.finish()
                }
                is FailedWithReason -> {
                    Log.e("ConversationActivity", "Composer image exit cleanup failed: ${result.reason}")
                    activity.showStatus(R.string.error_storage)
                }
                else -> activity.showStatus(R.string.error_storage)
            }
            return
        }
        // A thread draft that cannot be discarded blocks adoption, and the screen stays open with
        // the pending-discard status.
        if (!activity.isDraftDiscardable(target, threadKey)) {
            activity.showStatus(R.string.exit_pending_discard)
            return
        }
        when (val result = activity.groupMmsComposerImageLeaseCoordinator.adoptImage(
            target,
            buildLeaseKey(threadId, target),
            token,
            threadKey,
        )) {
            is AdoptedImageResult -> {
                // The adopted state and image are installed before finish, so the activity holds
                // them as it closes.
                activity.setComposerTargetState(result.state)
                activity.activeLoadRequest = result.image
                activity.finish()
            }
            is FailedWithReason -> {
                Log.e("ConversationActivity", "Composer image exit adoption failed: ${result.reason}")
                activity.showStatus(R.string.error_draft_failed)
            }
            else -> activity.showStatus(R.string.error_unsupported_media)
        }
    }
}
