/*
 * Marks one conversation read in the SMS store and then in the MMS store, and cancels its
 * notification only when both steps succeed. The first failure is logged and the function returns,
 * so the notification stays up. A thread id that is not positive skips the MMS store and uses an
 * invalidArgument result in its place.
 */
package app.notification.helpers

import androidx.core.app.NotificationManagerCompat
import android.content.Context
import android.util.Log
import app.mms2.FailureResult2
import app.mms2.MmsMessageStore
import app.mms2.invalidArgument
import app.sms.Failure
import app.sms.SmsMessageStore

internal suspend fun markConversationRead(
    context: Context,
    threadId: Long,
) {
    val appContext = context.applicationContext

    val smsStore = SmsMessageStore(appContext)
    val smsResult = smsStore.markThreadRead(threadId)

    if (smsResult is Failure) {
        Log.e(
            "MarkConversationRead",
            "Could not mark SMS conversation read: ${smsResult.reason}",
        )
        return
    }

    val mmsStore = MmsMessageStore(context)

    val mmsResult =
        if (threadId <= 0L) {
            invalidArgument(
                "threadId",
                "Thread ID must be positive",
            )
        } else {
            mmsStore.runOperation("mark MMS thread read") {
                mmsStore.markThreadRead(threadId)
            }
        }

    if (mmsResult is FailureResult2) {
        Log.e(
            "MarkConversationRead",
            "Could not mark MMS conversation read: ${mmsResult.reason}",
        )
        return
    }

    val notificationManager = NotificationManagerCompat.from(appContext)
    // Cancels by the hash of the thread id with no tag. For a Long, the hash folds the high 32
    // bits into the low ones, so thread 42 hashes to 42.
    notificationManager.cancel(null, threadId.hashCode())
}
