package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import q5.C0_2
import q5.D_2
import q5.F_2

/** Runs [F_2.i] on the promotion job, if any, then saves the draft. */
class SendAfterPromotionCoroutine(
    private val promotion: C0_2?,
    private val activity: ConversationActivity,
    private val target: ConversationRef,
    private val text: String,
    private val conversationId: Long,
) : suspend (D_2) -> Unit {
    override suspend fun invoke(scope: D_2) {
        // The promotion call finishes before the save; a null promotion goes straight to the save.
        if (promotion != null) F_2.i(promotion)
        // Passes false, unlike DelayedSendCoroutine, which passes true.
        activity.saveDraft(target, text, conversationId, false)
    }
}
