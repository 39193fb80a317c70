package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import conversation.Provider

internal suspend fun conversationCleanupCoroutine(
    activity: ConversationActivity,
    loadJob: Provider
): Unit {
    // The finally block clears loadJob (where startLoad keeps this job) and refreshes the status text and controls even if
    // acquireComposerImage throws or is cancelled.
    try {
        activity.acquireComposerImage(loadJob.target, null)
    } finally {
        activity.loadJob = null
        activity.updateStatusText()
        activity.updateControls()
    }
}
