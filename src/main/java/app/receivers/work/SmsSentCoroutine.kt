/*
 * Records the sent callback for one SMS part as a SENT event in the part progress store. It then
 * hands the store's result to processSentState together with the message id, thread id and address
 * from the callback identity.
 */
package app.receivers.work

import android.app.Activity
import android.content.Context
import app.sms.ProgressEvent
import app.sms.SmsCallbackIdentity
import app.sms.SmsPartCallback
import app.sms.SmsPartProgressStore
import com.lannerix.jennamessages.receivers.SmsSentReceiver
import com.lannerix.jennamessages.receivers.SmsSentReceiver.Companion.processSentState

suspend fun SmsSentReceiver.handleSmsSent(
    request: SmsCallbackIdentity,
    buildCategory: Int?,
    androidOsVersionInt: Int,
    context: Context,
) {
    // The part counts as sent only when androidOsVersionInt equals Activity.RESULT_OK, which is
    // -1. Any other value marks the part as failed, the value itself is stored as the code, and
    // buildCategory is passed through as it is, possibly null.
    val isResultOk = androidOsVersionInt == Activity.RESULT_OK
    val callbackData = SmsPartCallback(
        request.partIndex,
        request.totalParts,
        isResultOk,
        androidOsVersionInt,
        buildCategory,
    )
    val appCtx = context.applicationContext
    val store = SmsPartProgressStore(appCtx)
    val partProgressResult =
        store.updateProgress(
            ProgressEvent.SENT,
            request.messageId,
            callbackData,
        )
    processSentState(
        this,
        context,
        request.messageId,
        request.threadId,
        request.address,
        partProgressResult,
    )
}
