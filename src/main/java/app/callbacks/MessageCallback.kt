package app.callbacks

import app.messaging3.Message
import com.lannerix.jennamessages.thread.ConversationActivity

/**
 * Chosen by [kind]. Kind 3 is the SIM chooser's answer for the retry of a failed SMS: the message
 * is sent again on the subscription picked.
 */
class MessageCallback(
    val kind: Int,
    private val activity: ConversationActivity,
    private val message: Message,
) : (Int) -> Unit {
    override fun invoke(subscriptionId: Int) {
        when (kind) {
            3 -> activity.resendMessage(message, subscriptionId)
        }
    }
}
