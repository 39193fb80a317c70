package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import q5.D_2
import q5.F_2

/** Waits 600 ms, then saves the draft. */
internal class DelayedSendCoroutine(
    private val activity: ConversationActivity,
    private val target: ConversationRef,
    private val text: String,
    private val conversationId: Long,
) : suspend (D_2) -> Unit {
    override suspend fun invoke(scope: D_2) {
        // The save runs only after this 600 ms wait.
        F_2.k(600L)
        // Passes true, unlike SendAfterPromotionCoroutine, which passes false.
        activity.saveDraft(target, text, conversationId, true)
    }
}
