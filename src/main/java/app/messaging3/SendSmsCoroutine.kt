package app.messaging3

import app.sms.SendSmsRequest
import com.lannerix.jennamessages.thread.ConversationActivity

private suspend fun ConversationActivity.sendSms(
    state: q5.u_2,
    draft: PendingSms,
    subscriptionId: Int
) {
    try {
        state.k()
        val result = smsSender.sendViaOutbox(
            SendSmsRequest(
                subscriptionId = subscriptionId,
                address = draft.address,
                body = draft.body
            )
        )
        handleSendResult(result)
    } finally {
        draftJob = null
        updateControls()
    }
}
