/*
 * Builds and posts one incoming-MMS notification and returns its id. The class is a function
 * object. Its invoke checks the ids, then works out the sender name, body preview and conversation
 * title, wraps them in a MessagingStyle, picks a notification id and a tap intent, and posts
 * through the MessageHandler. A zero thread id switches each step to an unresolved branch that
 * uses fixed strings and opens UnresolvedMmsActivity. A known thread looks up its recipients in
 * the thread repository to get the title, composer address and group flag. The private helpers at
 * the end pull out plain-text parts and clip previews.
 */
package app.notification.helpers

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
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
import app.mms2.KnownThread
import app.mms2.MessageRecord
import app.sms.buildConversationIntent
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.mms.ui.UnresolvedMmsActivity

/**
 * Upper bound passed to the clip and bound helpers when building the body preview.
 */
private const val MAX_DISPLAY_CHARACTERS = 240

/**
 * isGroup only wraps the body in the group format string and turns on alert-once. The style's
 * group flag comes from the thread's recipients.
 */
internal class MmsNotificationBuilder(
    private val message: MessageRecord,
    private val helper: MessageHandler,
    private val isGroup: Boolean,
) : () -> Int {
    override fun invoke(): Int {
        val messageId = message.messageId
        // The message's thread; 0 when it is not known (an unresolved MMS).
        val threadId = (message.threadIdentity as? KnownThread)?.threadId ?: 0L

        // A zero thread id is allowed. It marks the unresolved case rather than an invalid
        // message.
        require(messageId > 0L && threadId >= 0L) {
            "Incoming MMS notification requires valid provider identifiers"
        }

        helper.createNotificationChannels()

        val unresolved = threadId == 0L
        val context = helper.context

        val senderName =
            when {
                unresolved -> {
                    context.getString(R.string.notification_mms_unresolved_sender)
                }

                else -> {
                    // An empty sender skips truncation. A truncated name that is blank, such as
                    // only spaces, also falls back to the default sender name.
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
                // The text parts are only used when message.text gives no non-blank preview. The
                // first part whose clipped preview is not blank wins, so the parts ["  ", "hi"]
                // give "hi".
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

        // For group messages the body is the single argument of a format string.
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
            Person.Builder().apply {
                setName(senderName)
                // All unresolved messages share one person key. Others use the sender, or
                // "mms:<thread id>" when the sender is null.
                setKey(if (unresolved) "mms:unresolved" else message.sender ?: "mms:$threadId")
            }.build()

        val user =
            Person.Builder().apply {
                setName(context.getString(R.string.message_handler_messaging_user_name))
                // The user is keyed by the package name, so the same key is used on every
                // notification.
                setKey(context.packageName)
            }.build()

        // Unresolved messages skip the repository lookup. presentation stays null, so the group
        // flag set on the style is false.
        val presentation =
            if (unresolved) {
                null
            } else {
                resolveMmsNotificationThreadPresentation(
                    threadId = threadId,
                    repository = helper.threadRepository,
                )
            }

        val conversationTitle =
            if (unresolved) {
                senderName
            } else {
                // Also falls back to the default title when no thread was found or the joined
                // recipient names were blank.
                presentation?.conversationTitle ?: context.getString(R.string.conversation_title_default)
            }

        val style =
            NotificationCompat.MessagingStyle(user).also { style ->
                style.setConversationTitle(conversationTitle)
                // Set from the thread's recipient count, not from the isGroup constructor flag.
                style.setGroupConversation(presentation?.isGroup == true)
                style.messages.add(
                    NotificationCompat.MessagingStyle.Message(
                        notificationText,
                        message.timestampMillis,
                        sender,
                    ),
                )
                // Only the 25 most recent messages are kept in the style.
                if (style.messages.size > 25) {
                    style.messages.removeAt(0)
                }
            }

        // When the thread id is zero, the id comes from the message id. For messageId 5, hashCode
        // is 5 and 5 xor 0x4D4D0000 gives 0x4D4D0005.
        val notificationId =
            when {
                // A known thread takes its id from the thread id through MessageHandler. The xor
                // branch is reached only for thread id zero.
                threadId > 0L ->
                    MessageHandler.deterministicNotificationId(threadId)

                else ->
                    messageId.hashCode() xor 0x4D4D0000
            }

        // Only a valid subscription id is passed on. A null subId, or one that SubscriptionManager
        // rejects such as -1, gives null.
        val conversationSubscriptionId =
            when {
                threadId > 0L ->
                    message.subId?.toInt()?.takeIf(SubscriptionManager::isValidSubscriptionId)

                else -> null
            }

        val contentIntent =
            when {
                // The notification id is also the PendingIntent request code. With
                // FLAG_UPDATE_CURRENT, a later intent with the same code and data replaces the
                // extras of the earlier one.
                threadId > 0L ->
                    PendingIntent.getActivity(
                        context,
                        notificationId,
                        buildConversationIntent(
                            context = context,
                            threadId = threadId,
                            address = presentation?.composerAddress,
                            subscriptionId = conversationSubscriptionId,
                            title = conversationTitle,
                        ).apply {
                            // The conversation URI as data makes intents for different threads
                            // unequal under Intent.filterEquals, so their PendingIntents are kept
                            // apart.
                            data = MessageHandler.conversationUri(threadId)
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
            NotificationCompat.Builder(
                context,
                "incoming_messages",
            ).apply {
                setSmallIcon(R.drawable.ic_message_notification)
                setContentTitle(conversationTitle)
                setContentText(notificationText)
                setStyle(style)
                setCategory(Notification.CATEGORY_MESSAGE)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setContentIntent(contentIntent)
                setAutoCancel(true)
                // Only group notifications alert once. A one-to-one notification reposted under
                // the same id alerts again.
                setOnlyAlertOnce(isGroup)
                // Shown in place of this content on a secure lock screen when private content is
                // hidden.
                setPublicVersion(helper.buildIncomingNotification())

                // Unresolved messages get no mark-read action because they have no thread to mark.
                if (threadId > 0L) {
                    addAction(
                        helper.buildMarkReadAction(threadId),
                    )
                }
            }
                .build()

        // The returned id lets the caller update or cancel this notification later.
        helper.notifySafely(notificationId, notification)
        return notificationId
    }
}

/**
 * Keeps the non-empty inline text of parts whose type is text/plain, matched without regard to
 * case. Parts with other data are dropped, so the list can be empty.
 */
private fun extractTextFromMms(message: MessageRecord): List<String> =
    message.parts.mapNotNull { part ->
        if (part.contentType.equals("text/plain", ignoreCase = true)) {
            (part.data as? InlineText)?.text?.takeIf { it.isNotEmpty() }
        } else {
            null
        }
    }

/**
 * The clip result is only used to test for blank text. The value returned comes from
 * boundDisplayText, so text of only spaces gives null.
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
    // Not-found and still-loading results are treated the same, as no thread.
    val thread =
        when (val result = repository.findThread(threadId)) {
            is Found -> result.value
            NotFound, is Loading -> null
        }

    if (thread == null) {
        // With no thread there is no title or address and the group flag is false, so callers fall
        // back to defaults.
        return MmsNotificationThreadPresentation(null, null, false)
    }

    val recipients = thread.recipients
    // Joins all recipient names and then truncates them. The first recipient supplies the composer
    // address, and two or more recipients mark a group.
    val title = MessagingUtils.truncateText(MessagingUtils.joinRecipientNames(recipients)).text

    return MmsNotificationThreadPresentation(
        conversationTitle = title.takeUnless { it.isBlank() },
        composerAddress = recipients.firstOrNull()?.address,
        isGroup = recipients.size > 1,
    )
}
