package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity

/** What the SIM chooser does with the picked subscription: sends body to target through it. */
class SendOnSimChosen(
    private val target: ComposerTarget,
    private val activity: ConversationActivity,
    private val body: String,
) : (Int) -> Unit {
    override fun invoke(subscriptionId: Int) {
        activity.sendMessage(target, body, subscriptionId)
    }
}
