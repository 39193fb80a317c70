package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import q5.D_2
import q5.F_2
import q5.y0_2

/** Runs [DeliverCoroutine] in the [y0_2.b] context. */
internal class SendDraftCoroutine(
    private val activity: ConversationActivity,
    private val target: ConversationRef,
    private val text: String,
    private val conversationId: Long,
) : suspend (D_2) -> Unit {
    /**
     * The scope argument is unused; text and conversationId reach DeliverCoroutine unchanged.
     */
    override suspend fun invoke(scope: D_2) {
        F_2.F(y0_2.b, DeliverCoroutine(activity, target, text, conversationId))
    }
}
