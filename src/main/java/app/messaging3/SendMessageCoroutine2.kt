package app.messaging3

import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Runs the send in NonCancellable and applies each outcome to the activity.
 */
internal suspend fun sendMessageCoroutine2(
    recipientCount: Int,
    senderId: Long,
    subscriptionId: Long,
    activity: ConversationActivity,
    target: DirectSms,
    body: String,
    rawTitle: Deferred<*>,
    pendingJob: Job?,
    originalJob: Job?,
) {
    // Whatever the outcome, including failure or cancellation, the in-flight flag (attachmentsLocked,
    // also named directSendInFlight) is lowered, sendJob is cleared so the next send can start, and
    // refreshing stops.
    try {
        when (
            val outcome =
                withContext(kotlinx.coroutines.NonCancellable) {
                    sendMessage(recipientCount, senderId, subscriptionId, activity, target, body, rawTitle, pendingJob, originalJob)
                }
        ) {
            SendFailed -> {
                activity.showStatus(R.string.status_reopen_conversation_composer)
            }
            is SendBlocked -> {
                // This flag makes later direct sends stop at the ownership check in the send
                // click.
                activity.directMmsOwnershipBlocked = true
                activity.showStatus(outcome.messageRes)
                activity.updateControls()
            }
            is SendRetry -> {
                activity.showStatus(outcome.messageRes)
                activity.queueMessage(target, body, subscriptionId)
            }
            is SmsSendResult -> {
                activity.applySendResult(outcome.result, target, body, subscriptionId, outcome.detail)
            }
            is MmsSendResult -> {
                activity.applyDispatchOutcome(target, body, subscriptionId, outcome.result)
            }
        }
    } finally {
        activity.attachmentsLocked = false
        activity.sendJob = null
        activity.setRefreshing(false)
    }
}
