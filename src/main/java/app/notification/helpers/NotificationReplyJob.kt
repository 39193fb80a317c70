/*
 * Sends an inline notification reply as an SMS, then clears that thread's notification. The reply
 * goes to the outbox through a MessageHandler built on a new SmsMessageStore. Each failure result
 * is logged and followed by a lookupAddress call on a second handler before the function returns.
 * On acceptance the thread is marked read, where a failure is only logged, and the notification
 * whose id is the hash of the thread id is cancelled.
 */
package app.notification.helpers

import androidx.core.app.NotificationManagerCompat
import android.content.Context
import android.util.Log
import app.messaging2.MessageHandler
import app.sms.Accepted
import app.sms.DispatchFailed
import app.sms.Failure
import app.sms.PersistenceFailed
import app.sms.Rejected
import app.sms.SendSmsRequest
import app.sms.SmsMessageStore

internal suspend fun runNotificationReplyJob(
    context: Context,
    threadKey: String,
    replyText: String,
    subscriptionId: Int,
    action: NotificationConversationAction,
) {
    val threadId = action.threadId
    val appContext = context.applicationContext

    val store = SmsMessageStore(appContext)
    val helper = MessageHandler(appContext, store)

    // The reply is addressed to threadKey. The action only supplies the thread id here.
    val sendRequest =
        SendSmsRequest(
            subscriptionId = subscriptionId,
            address = threadKey,
            body = replyText,
        )

    when (val dispatchResult = helper.sendViaOutbox(sendRequest)) {
        is Accepted -> Unit

        is DispatchFailed -> {
            Log.e("NotificationReply", "Notification reply dispatch failed: ${dispatchResult.reason}")

            // Passes the reply's thread key and id as fallbacks. Every failure branch makes this
            // same call.
            MessageHandler(context).lookupAddress(
                fallbackThreadKey = threadKey,
                fallbackThreadId = threadId,
            )

            return
        }

        is PersistenceFailed -> {
            Log.e("NotificationReply", "Notification reply persistence failed: ${dispatchResult.reason}")

            MessageHandler(context).lookupAddress(
                fallbackThreadKey = threadKey,
                fallbackThreadId = threadId,
            )

            return
        }

        is Rejected -> {
            Log.e("NotificationReply", "Notification reply rejected: ${dispatchResult.reason}")

            MessageHandler(context).lookupAddress(
                fallbackThreadKey = threadKey,
                fallbackThreadId = threadId,
            )

            return
        }
    }

    // Runs only after the outbox accepts the reply, on a new store instance.
    val readResult = SmsMessageStore(appContext).markThreadRead(threadId)

    if (readResult is Failure) {
        Log.e("NotificationReply", "Reply sent but mark-read failed: ${readResult.reason}")
    }

    val notificationManager = NotificationManagerCompat.from(appContext)
    // Runs even when mark-read failed, so the notification is cleared whenever the reply is
    // accepted.
    notificationManager.cancel(null, threadId.hashCode())
}
