package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity

/**
 * Starts [conversation] unless a job or launcher is still pending or another
 * conversation has become current meanwhile.
 */
class DeferredConversationLoad(
    private val activity: ConversationActivity,
    private val conversation: ConversationRef,
    private val fromAutosave: Boolean,
) : Runnable {
    override fun run() {
        // Every job and launcher must be null so loads never overlap; a run for a conversation no
        // longer current does nothing.
        if (activity.audioLauncher == null &&
            activity.loadJob == null &&
            activity.deleteJob == null &&
            activity.attachmentLauncher == null &&
            activity.currentDraftKey == conversation
        ) {
            activity.startSend(conversation, fromAutosave)
        }
    }
}
