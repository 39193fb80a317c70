/*
 * Runs one direct send after earlier work settles, and returns an outcome the caller acts on. It
 * waits on a correlation value and stops two base jobs, then confirms the activity still holds the
 * same request. Next it counts SMS segments and asks the draft composer for a dispatch. When that
 * dispatch falls back to SMS, the saved draft is checked and the text goes through the outbox. An
 * accepted send then deletes the draft, and the delete result picks the follow-up SendAction.
 */
package app.messaging3

import app.sms.*
import app.sms.FailureSource.Rejected
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import messaging.SendAction

suspend fun sendMessage(
    subscriptionId: Int,
    operationId: Long,
    requestGeneration: Long,
    activity: ConversationActivity,
    request: DirectSms,
    body: String,
    correlationId: Deferred<*>,
    afterBaseJob: Job?,
    beforeBaseJob: Job?,
): DirectSendOutcome {
    // The value is ignored; a failed or cancelled Deferred makes await throw out of this function.
    correlationId.await()
    // cancelAndJoin waits until each job has finished, so neither base job is still running when
    // the request check reads activity state; null jobs are skipped.
    afterBaseJob?.cancelAndJoin()
    beforeBaseJob?.cancelAndJoin()
    // This check runs after the suspensions above because the activity may have moved to another
    // request in the meantime; a mismatch returns SendFailed and sends nothing.
    if (!activity.isSameRequest(operationId, request, body, requestGeneration)) {
        return SendFailed
    }
    // A non-null result is the message resource that blocks this send.
    ConversationActivity.finalizeReservedMms(activity, operationId, request)?.let { messageResId ->
        return SendBlocked(messageResId)
    }
    // Counting runs on the counter's own dispatcher, and only a SegmentCount result supplies
    // segmentCount.count below.
    val segmentCount =
        withContext(activity.smsSegmentCounter.dispatcher) {
            activity.smsSegmentCounter.countSegments(body, subscriptionId)
        }
    when (segmentCount) {
        is SegmentCount -> Unit
        // Each failure maps to a retry message; Transient, Rejected and every PlatformFault share
        // the generic cannot-send string.
        Denied -> return SendRetry(R.string.error_permission_denied)
        Unavailable -> return SendRetry(R.string.error_sms_disabled)
        Transient,
        Rejected,
        is PlatformFault,
        -> return SendRetry(R.string.error_cannot_send)
    }
    // The request carries the current wall-clock time and a new list holding the pending file and
    // audio draft with nulls dropped; with neither present, the list is empty.
    return when (
        val mmsDispatch =
            activity.draftComposer.composeMms(
                DirectMmsSendRequest(
                    operationId,
                    request.address,
                    body,
                    subscriptionId,
                    segmentCount.count,
                    System.currentTimeMillis(),
                    ArrayList(listOfNotNull(activity.pendingFile, activity.audioDraft)),
                ),
            )
    ) {
        is SendAsSms -> {
            // The draft is checked only on the SMS fallback path; Queued and Retained dispatches
            // skip it and are wrapped as MmsSendResult.
            when (val draftCheck = ConversationActivity.checkDraftBeforeSend(activity, operationId, request, body)) {
                is FailedState -> SendRetry(draftCheck.messageId)
                Idle -> SendBlocked(R.string.error_draft_send_target_removed)
                is Ready2 -> {
                    // Subscription, recipient and body come from mmsDispatch rather than this
                    // function's arguments, and a null body is sent as an empty string. Only an
                    // Accepted result deletes the draft; any other result leaves it in place and
                    // maps to OPEN_DIRECT_MMS.
                    when (
                        val smsDispatch =
                            activity.attachmentLoader.sendViaOutbox(
                                SendSmsRequest(
                                    subscriptionId = mmsDispatch.subscriptionId,
                                    address = mmsDispatch.recipient,
                                    body = mmsDispatch.body.orEmpty(),
                                ),
                            )
                    ) {
                        is Accepted ->
                            SmsSendResult(
                                result = smsDispatch,
                                detail =
                                    when (
                                        val consumed =
                                            activity.draftRepository.deleteDraft(draftCheck.exactDraft)
                                    ) {
                                        // The sent text is still the draft: it must be edited before another send.
                                        is app.sms.Failure ->
                                            SendAction.REQUIRE_NEW_ATTACHMENT
                                        is ValueHolder ->
                                            when (consumed.value) {
                                                // Gone and deleted both clear the composer; only
                                                // Changed (a differing draft) reloads it.
                                                DraftAlreadyGone,
                                                DraftDeleted,
                                                -> SendAction.PRESERVE

                                                // The SMS result is still reported here; only the
                                                // follow-up action differs from the Gone and Deleted
                                                // cases.
                                                DraftChanged -> SendAction.RENDER_MMS
                                            }
                                    },
                            )

                        else -> SmsSendResult(
                            result = smsDispatch,
                            detail = SendAction.OPEN_DIRECT_MMS,
                        )
                    }
                }
            }
        }
        is Queued,
        is Retained,
        -> MmsSendResult(mmsDispatch)
    }
}
