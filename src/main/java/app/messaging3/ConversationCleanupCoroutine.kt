package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity

internal suspend fun conversationCleanupCoroutine(
    activity: ConversationActivity,
    loadJob: Provider
): Unit {
    // The finally block clears deleteJob and refreshes the status text and controls even if
    // acquireComposerImage throws or is cancelled.
    try {
        activity.acquireComposerImage(loadJob.conversation, null)
    } finally {
        activity.deleteJob = null
        activity.updateStatusText()
        activity.updateControls()
    }
}
