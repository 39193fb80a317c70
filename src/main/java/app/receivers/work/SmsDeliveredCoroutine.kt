/*
 * Turns a delivery report for one SMS part into a SmsPartCallback, records it as a DELIVERED event
 * in the part progress store and passes the store's result to persistDeliveryState for the
 * message.
 */
package app.receivers.work

import android.content.Context
import app.sms.DeliveredStatus
import app.sms.FailedStatus
import app.sms.ProgressEvent
import app.sms.SmsCallbackIdentity
import app.sms.SmsPartCallback
import app.sms.SmsPartProgressStore
import app.sms.StatusResult
import com.lannerix.jennamessages.receivers.SmsDeliveredReceiver

suspend fun SmsDeliveredReceiver.handleSmsDelivered(
    request: SmsCallbackIdentity,
    result: StatusResult,
    context: Context,
) {
    // Only a failed status carries a provider code. Only DeliveredStatus counts as success, so any
    // other status is stored as unsuccessful with code 0.
    val resultCode =
        when (result) {
            is FailedStatus -> result.providerStatus
            else -> 0
        }
    val resultSuccess = result is DeliveredStatus
    val data = SmsPartCallback(
        request.partIndex,
        request.totalParts,
        resultSuccess,
        resultCode,
        null,
    )
    val appCtx = context.applicationContext
    val store = SmsPartProgressStore(appCtx)
    val resultObs = store.updateProgress(ProgressEvent.DELIVERED, request.messageId, data)
    persistDeliveryState(context, request.messageId, resultObs)
}
