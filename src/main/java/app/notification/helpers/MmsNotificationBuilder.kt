package app.notification.helpers

import C.g_2
import C.l_2
import C.m_2
import C.u_2
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.telephony.SubscriptionManager
import app.conversation.ThreadRepository
import app.executors.MessagingUtils
import app.lookup.Found
import app.lookup.Loading
import app.lookup.NotFound
import app.messaging2.MessageHandler
import app.mms.details.BoundedDisplayText
import app.mms2.InlineText
import app.mms2.MessageRecord
import app.sms.buildConversationIntent
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.mms.ui.UnresolvedMmsActivity

private const val MAX_DISPLAY_CHARACTERS = 240

/**
 * Posts one notification for an incoming MMS and returns the id it was posted under.
 */
internal class MmsNotificationBuilder(
    private val message: MessageRecord,
    private val helper: MessageHandler,
    private val isGroup: Boolean,
) : () -> Int {
    override fun invoke(): Int {
        val messageId = message.messageId
        val timestampMillis = message.timestampMillis

        // A zero timestamp is allowed. It marks the unresolved case rather than an invalid
        // message.
        require(messageId > 0L && timestampMillis >= 0L) {
            "Incoming MMS notification requires valid provider identifiers"
        }

        helper.createNotificationChannels()

        // Unresolved messages get fixed sender and body strings, no thread lookup, and no
        // mark-read action.
        val unresolved = timestampMillis == 0L
        val context = helper.context

        val senderName =
            when {
                unresolved -> {
                    context.getString(R.string.notification_mms_unresolved_sender)
                }

                else -> {
                    // Falls back to the default name when the sender is null, empty, or blank
                    // after truncation.
                    message
                        .sender
                        ?.takeIf { it.isNotEmpty() }
                        ?.let(MessagingUtils::truncateText)
                        ?.text
                        ?.takeUnless { it.isBlank() }
                        ?: context.getString(R.string.default_sender_name)
                }
            }

        val messageBody =
            if (unresolved) {
                context.getString(R.string.notification_mms_unresolved_body)
            } else {
                // Preview order is the message text, then the first text/plain part with a
                // non-blank preview, then the fallback string. Each candidate is bounded to 240
                // characters.
                val textParts = extractTextFromMms(message)
                (
                    message
                        .text
                        ?.boundedPreviewOrNull(MAX_DISPLAY_CHARACTERS)
                        ?: textParts.firstNotNullOfOrNull { it.boundedPreviewOrNull(MAX_DISPLAY_CHARACTERS) }
                )
                    ?.text
                    ?: context.getString(R.string.message_preview_fallback)
            }

        val notificationText =
            if (isGroup) {
                context.getString(
                    R.string.notification_group_mms_body,
                    messageBody,
                )
            } else {
                messageBody
            }

        val sender =
            u_2().apply {
                a = senderName
                // All unresolved messages share one person key. Others use the sender, or
                // "mms:<timestamp>" when the sender is null.
                b = if (unresolved) "mms:unresolved" else message.sender ?: "mms:$timestampMillis"
            }

        val user =
            u_2().apply {
                a = context.getString(R.string.message_handler_messaging_user_name)
                b = context.packageName
            }

        val presentation =
            if (unresolved) {
                null
            } else {
                resolveMmsNotificationThreadPresentation(
                    threadId = timestampMillis,
                    repository = helper.threadRepository,
                )
            }

        val conversationTitle =
            if (unresolved) {
                senderName
            } else {
                presentation?.conversationTitle ?: context.getString(R.string.conversation_title_default)
            }

        val style =
            m_2(user).apply {
                e = conversationTitle
                // This is true only when the thread lookup found more than one recipient. It is
                // independent of the isGroup constructor flag.
                f = presentation?.isGroup == true
                b.add(
                    l_2(
                        notificationText,
                        message.sizeBytes,
                        sender,
                    ),
                )
                // Only the 25 most recent messages are kept in the style.
                if (b.size > 25) {
                    b.removeAt(0)
                }
            }

        // When the timestamp is zero, the id comes from the message id. For messageId 5, hashCode
        // is 5 and 5 xor 0x4D4D0000 gives 0x4D4D0005.
        val notificationId =
            when {
                timestampMillis > 0L ->
                    MessageHandler.deterministicNotificationId(timestampMillis)

                else ->
                    messageId.hashCode() xor 0x4D4D0000
            }

        // The subscription is kept only if SubscriptionManager accepts it as valid. Otherwise it
        // is null.
        val conversationSubscriptionId =
            when {
                timestampMillis > 0L ->
                    message.priority?.takeIf(SubscriptionManager::isValidSubscriptionId)

                else -> null
            }

        // The request code is the notification id, and the intent data is a per-conversation URI.
        // Together they keep one conversation's PendingIntent from being reused for another.
        // FLAG_UPDATE_CURRENT refreshes extras on a match.
        val contentIntent =
            when {
                timestampMillis > 0L ->
                    PendingIntent.getActivity(
                        context,
                        notificationId,
                        buildConversationIntent(
                            context = context,
                            threadId = timestampMillis,
                            address = presentation?.composerAddress,
                            subscriptionId = conversationSubscriptionId,
                            title = conversationTitle,
                        ).apply {
                            data = MessageHandler.conversationUri(timestampMillis)
                        },
                        PendingIntent.FLAG_IMMUTABLE or
                            PendingIntent.FLAG_UPDATE_CURRENT,
                    )

                else -> {
                    require(messageId > 0L) { "messageId must be positive" }
                    PendingIntent.getActivity(
                        context,
                        notificationId,
                        Intent(context, UnresolvedMmsActivity::class.java).apply {
                            data =
                                Uri.Builder()
                                    .scheme("jennamessages")
                                    .authority("unresolved-mms")
                                    .appendPath(messageId.toString())
                                    .build()
                        },
                        PendingIntent.FLAG_IMMUTABLE or
                            PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                }
            }

        val notification =
            g_2(
                context,
                "incoming_messages",
            ).apply {
                q.icon = R.drawable.ic_message_notification
                e = g_2.b(conversationTitle)
                f = g_2.b(notificationText)
                d(style)
                l = Notification.CATEGORY_MESSAGE
                h = Notification.PRIORITY_HIGH
                g = contentIntent
                c(Notification.FLAG_AUTO_CANCEL, true)
                // Only group messages suppress re-alerting when this notification id is posted
                // again.
                c(Notification.FLAG_ONLY_ALERT_ONCE, isGroup)
                n = helper.buildIncomingNotification()

                // The mark-read action is added only when there is a thread id to mark.
                if (timestampMillis > 0L) {
                    b.add(
                        helper.buildMarkReadAction(timestampMillis),
                    )
                }
            }
                .a()

        helper.notifySafely(notificationId, notification)
        return notificationId
    }
}

/**
 * Keeps only non-empty inline text/plain parts, matching the content type case-insensitively.
 */
private fun extractTextFromMms(message: MessageRecord): List<String> =
    message.parts.mapNotNull { part ->
        if (part.contentType.equals("text/plain", ignoreCase = true)) {
            (part.content as? InlineText)?.text?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
    }

/**
 * Blankness is checked on the clipped text. Null lets the caller fall through to the next
 * candidate.
 */
private fun String.boundedPreviewOrNull(maxCharacters: Int): BoundedDisplayText? =
    if (MessagingUtils.clipDisplayText(maxCharacters, this).text.isBlank()) {
        null
    } else {
        MessagingUtils.boundDisplayText(maxCharacters, this)
    }

private fun resolveMmsNotificationThreadPresentation(
    threadId: Long,
    repository: ThreadRepository,
): MmsNotificationThreadPresentation {
    // A thread still loading is treated as not found. The lookup does not wait.
    val thread =
        when (val result = repository.findThread(threadId)) {
            is Found -> result.value
            NotFound, is Loading -> null
        }

    if (thread == null) {
        return MmsNotificationThreadPresentation(null, null, false)
    }

    val recipients = thread.recipients
    // A blank title becomes null so the caller uses the default title. The composer address is the
    // first recipient's.
    val title = MessagingUtils.truncateText(MessagingUtils.joinRecipientNames(recipients)).text

    return MmsNotificationThreadPresentation(
        conversationTitle = title.takeUnless { it.isBlank() },
        composerAddress = recipients.firstOrNull()?.address,
        isGroup = recipients.size > 1,
    )
}
