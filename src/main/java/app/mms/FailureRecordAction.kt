/*
 * Runs one of three failure reactions chosen by kind: kind 0 saves a failure record for a thread
 * in the IssueStore preferences, kind 1 posts a failed-MMS notification, and any other kind resets
 * an audio player and shows a toast. The untyped target and payload are cast to whatever each kind
 * expects, so a mismatched pair throws ClassCastException when invoked. The secondary constructor
 * builds only kind 0 instances.
 */
package app.mms

import android.app.PendingIntent
import android.content.Context
import android.widget.Toast
import app.messaging2.MessageHandler
import app.messaging3.AudioMessageViewHolder
import androidx.core.app.NotificationCompat
import app.sms.buildConversationIntent
import com.lannerix.jennamessages.R

class FailureRecordAction(
    private val target: Any,
    private val key: Long,
    private val payload: Any,
    private val kind: Int,
    ) : () -> Any {
    /**
     * For kind 0, key holds the thread id, target holds the store and payload holds the error
     * code.
     */
    constructor(threadId: Long, timestamp: IssueStore, reason: ErrorCode) : this(
        kind = 0,
        key = threadId,
        target = timestamp,
        payload = reason,
    )

    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                val threadId = key
                val timestamp = target as IssueStore
                val reason = payload as ErrorCode

                // A non-positive thread id returns DefaultResult before the store is touched.
                if (threadId <= 0) {
                    return DefaultResult
                }

                // If pruneOld or loadEntries returns null, DefaultResult is returned and nothing
                // is written.
                timestamp
                    .pruneOld()
                    ?: return DefaultResult

                val existingEntries = timestamp.loadEntries() ?: return DefaultResult

                // The eviction remove and the new put share this one editor, so both take effect
                // in the single commit below.
                val json = timestamp.prefs.edit()
                val threadExists = existingEntries.any { (it as FailureRecord).messageId == threadId }

                // When the store is full and this thread has no record yet, evict the oldest one.
                if (
                    existingEntries.size >= 256 &&
                    existingEntries.isNotEmpty() &&
                    !threadExists
                ) {
                    // With 256 stored records and a thread not yet among them, the record with the
                    // smallest recordedAtMillis is removed, so the count is still 256 after the
                    // put.
                    existingEntries.minByOrNull { (it as FailureRecord).recordedAtMillis }?.let {
                        json.remove(IssueStore.confirmedMessageKey((it as FailureRecord).messageId))
                    }
                }

                // The stored value is the error code's name and the store clock's reading joined
                // by a pipe; any existing record for this thread is overwritten.
                val frame = "${reason.name}|${timestamp.clock()}"
                val key = IssueStore.confirmedMessageKey(threadId)
                // commit writes synchronously, and its boolean chooses between SuccessResult and
                // DefaultResult.
                val updated = json.putString(key, frame).commit()
                if (updated) SuccessResult(Unit) else DefaultResult
            }

            1 -> {
                val messageId = key
                val context: MessageHandler = target as MessageHandler
                val timestampMs: String = payload as String

                context.createNotificationChannels()

                // Notification id derived from the thread's hash.
                val notificationId: Int =
                    MessageHandler.deterministicNotificationId(messageId) xor 0x5f3759df
                val baseContext: Context = context.context
                val sender: String = timestampMs

                val contentIntent =
                    buildConversationIntent(
                        context = baseContext,
                        threadId = messageId,
                        address = sender,
                        title = sender,
                    ).apply {
                        data =
                            MessageHandler.conversationUri(
                                messageId,
                            )
                    }.let {
                        // Using the notification id as the request code, with FLAG_UPDATE_CURRENT,
                        // gives each message id its own PendingIntent and refreshes its extras
                        // when the same id fails again.
                        PendingIntent.getActivity(
                            baseContext,
                            notificationId,
                            it,
                            PendingIntent.FLAG_UPDATE_CURRENT or
                                    PendingIntent.FLAG_IMMUTABLE,
                        )
                    }

                val notification = NotificationCompat.Builder(
                    baseContext,
                    "failed_messages",
                )
                    .setSmallIcon(R.drawable.ic_message_notification)
                    .setContentTitle(baseContext.getString(R.string.failed_mms_title))
                    .setContentText(baseContext.getString(R.string.failed_mms_text, sender))
                    .setCategory("err")
                    .setPriority(1)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setPublicVersion(context.buildIncomingNotification())
                    .build()

                // A given message id always maps to the same notification id, so a repeat failure
                // replaces the earlier notification instead of adding another.
                context.notifySafely(notificationId, notification)

                notificationId
            }

            else -> {
                val threadId = key
                val viewHolder = target as AudioMessageViewHolder
                val context = payload as Context

                // Only a view holder whose last played thread equals key is reset and toasted;
                // otherwise the call has no effect and returns Unit.
                if (viewHolder.lastPlayedThreadId == threadId) {
                    viewHolder.updateAudioPlayer(0, 0, false)

                    Toast.makeText(
                        context,
                        R.string.audio_playback_failed,
                        Toast.LENGTH_SHORT,
                    ).show()
                }

                Unit
            }
        }
    }
}
