/*
 * Handles one received SMS after the receiver's query has decoded it: it checks the fields, stores
 * the message through the SMS store and reports the outcome through the pending broadcast's result
 * code. The result code starts as an error and becomes RESULT_SMS_HANDLED only after the insert
 * returns a value, so an early return or a throw leaves the error in place. When the insert yields
 * a Persisted outcome, the conversation list cache is refreshed on its own dispatcher, a
 * notification is built from the unread history, and a history refresh is scheduled last. The
 * function never calls finish on the pending result.
 */
package app.receivers.work

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Build
import android.provider.Telephony
import android.util.Log
import app.messaging2.MessageHandler
import app.notification.helpers.Failed as FailedDispatch
import app.notification.helpers.NotificationPosted
import app.notification.helpers.NotificationSkipped
import app.sms.Failure
import app.sms.IncomingMessageRequest
import app.sms.InvalidInput
import app.sms.Persisted
import app.sms.QueryResult
import app.sms.SmsMessageStore as SmsProvider
import app.sms.Success
import app.sms.ValueHolder
import com.lannerix.jennamessages.JennaMessagesApplication
import com.lannerix.jennamessages.receivers.IncomingSmsReceiver
import com.lannerix.jennamessages.receivers.IncomingSmsReceiver.Companion.loadUnreadHistory
import com.lannerix.jennamessages.receivers.IncomingSmsReceiver.Companion.scheduleHistoryRefresh
import kotlinx.coroutines.withContext

suspend fun IncomingSmsReceiver.runIncomingSms(
    context: Context,
    pendingResult: BroadcastReceiver.PendingResult,
    queryResult: QueryResult,
    receivedTimestampMillis: Long,
    subscriptionId: Int,
) {
    // Report an error unless the message is persisted below.
    pendingResult.resultCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // The SDK check sends the database error code only from R upward; earlier releases get the
        // generic error.
        Telephony.Sms.Intents.RESULT_SMS_DATABASE_ERROR
    } else {
        Telephony.Sms.Intents.RESULT_SMS_GENERIC_ERROR
    }
    val provider = SmsProvider(context.applicationContext)
    // Assumes the query produced a Success; any other QueryResult throws ClassCastException
    // here.
    val smsValue = (queryResult as Success).message
    val request = smsValue.run {
        IncomingMessageRequest(
            address = address,
            body = body,
            receivedTimestampMillis = receivedTimestampMillis,
            sentTimestampMillis = sentTimestampMillis,
            subscriptionId = subscriptionId,
            serviceCenterAddress = serviceCenterAddress,
        )
    }
    // The checks run in this order and the first one that fails names the field, so a message with
    // both a blank address and an empty body is reported as address. A whitespace-only address
    // fails, but the body only has to be non-empty, and both timestamps must be strictly positive,
    // so 0 fails.
    val invalidInput = when {
        request.address.isBlank() -> InvalidInput("address")
        request.body.isEmpty() -> InvalidInput("body")
        request.receivedTimestampMillis <= 0L -> InvalidInput("receivedTimestampMillis")
        request.sentTimestampMillis <= 0L -> InvalidInput("sentTimestampMillis")
        else -> null
    }
    // Failed checks skip the store entirely and are wrapped as a Failure, so both paths are
    // handled by the same when below.
    val persistResult = if (invalidInput != null) {
        Failure(invalidInput)
    } else {
        provider.runOperation("persist incoming") { provider.insertIncoming(request) }
    }
    val outcome = when (persistResult) {
        is ValueHolder -> persistResult.value
        is Failure -> {
            pendingResult.resultCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Telephony.Sms.Intents.RESULT_SMS_DATABASE_ERROR
            } else {
                Telephony.Sms.Intents.RESULT_SMS_GENERIC_ERROR
            }
            Log.e("IncomingSmsReceiver", "Incoming SMS persistence failed: " + persistResult.reason)
            return
        }
    }
    // Any ValueHolder result reaches this line, so the broadcast counts as handled even when the
    // outcome is not Persisted and no notification follows.
    pendingResult.resultCode = Telephony.Sms.Intents.RESULT_SMS_HANDLED
    if (outcome is Persisted) {
        val appCtx = context.applicationContext
        val app = appCtx as JennaMessagesApplication
        val cache = app.conversationListCacheManager
        val threadId = outcome.message.threadId
        // The cache refresh runs on the cache's dispatcher and finishes before the notification
        // work starts.
        withContext(cache.dispatcher) {
            cache.refreshConversation(threadId)
        }
        val historyMessages = loadUnreadHistory(provider, outcome.message)
        val dispatcher = MessageHandler(context, 17)
        // Without notification permission nothing is posted and only a warning is logged;
        // otherwise the result of runCatchingNotification is one of the three cases matched below.
        val notificationResult = if (!dispatcher.hasNotificationPermission()) {
            NotificationSkipped
        } else {
            MessageHandler.runCatchingNotification {
                dispatcher.postVisibleMessageNotification(historyMessages)
            }
        }
        when (notificationResult) {
            is NotificationPosted -> {}
            NotificationSkipped -> {
                Log.w("IncomingSmsReceiver", "Incoming SMS persisted but notification permission is missing")
            }
            is FailedDispatch -> {
                val cause = notificationResult.cause
                Log.e("IncomingSmsReceiver", "Incoming SMS notification failed", cause)
            }
        }
        // The refresh is scheduled after the notification attempt, whatever its result.
        scheduleHistoryRefresh(context, outcome.message)
        return
    }
    return
}
