/*
 * Sends a pending SMS through the outbox once the given deferred completes, then applies the
 * result to the draft.
 */
package app.messaging3

import app.sms.SendSmsRequest
import com.lannerix.jennamessages.thread.ConversationActivity

private suspend fun ConversationActivity.sendSms(
    state: kotlinx.coroutines.Deferred<*>,
    draft: PendingSms,
    subscriptionId: Int
) {
    try {
        state.await()
        val result = attachmentLoader.sendViaOutbox(
            SendSmsRequest(
                subscriptionId = subscriptionId,
                address = draft.address,
                body = draft.body
            )
        )
        applyDraftResult(result)
    } finally {
        draftJob = null
        updateControls()
    }
}
