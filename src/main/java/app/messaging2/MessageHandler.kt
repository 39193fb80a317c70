package app.messaging2

import app.conversation.ThreadRepository
import android.Manifest
import I4.SenderAdapter
import app.sms.SmsDraftRepository
import kotlin.jvm.internal.Ref
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import app.sms.buildConversationIntent
import android.view.View
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import app.messaging3.Message
import app.notification.helpers.Failed
import app.notification.helpers.MessageUtils
import app.notification.helpers.NotificationConversationAction
import app.notification.helpers.NotificationPosted
import app.notification.helpers.NotificationResult
import app.sms.Accepted
import app.sms.DispatchFailed
import app.sms.Failure
import messaging.ComposerRejected
import messaging.ComposerUnavailable
import app.sms.OutgoingMessageRequest
import app.sms.PersistenceFailed
import app.sms.PlatformFailure
import app.sms.ProcessOutcome
import app.sms.Rejected
import app.sms.SendSmsRequest
import app.sms.SmsCallbackIdentity
import app.sms.SmsMessageStore
import app.callbacks.CompletionListener
import app.callbacks.FailureCause
import app.service.DeviceInfo
import app.sms.ValueHolder
import app.sms.WriteFailure
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.notifications.MarkConversationReadReceiver
import com.lannerix.jennamessages.notifications.NotificationReplyReceiver
import com.lannerix.jennamessages.receivers.SmsDeliveredReceiver
import com.lannerix.jennamessages.receivers.SmsSentReceiver
import intents.writeIdentity
import app.draft.AttachmentSnapshot
import app.draft.Available
import app.draft.CarrierPolicyUnavailableFailure
import app.draft.DraftValidator
import app.draft.InvalidMessageFailure
import app.draft.OutgoingMessageDraft
import app.draft.RejectedList
import app.draft.RejectedFailures
import app.draft.SendAsMms
import app.draft.Unavailable
import app.messaging3.DirectMmsSendRequest
import app.messaging3.FailureResult2
import app.messaging3.NoRecipient
import app.messaging3.Retained
import app.messaging3.PromotionState
import app.messaging3.Queued
import app.sms.DraftAlreadyGone
import app.sms.DraftChanged
import app.sms.DraftDeleted
import messaging.CleanupFailed
import messaging.CleanupSkipped
import messaging.Delivered
import messaging.Dropped
import messaging.Pending
import messaging.SendOutcome
import app.messaging3.RoutingState
import app.messaging3.SendAsSms
import app.mms2.DraftAttachment
import app.mms2.MmsDraftMessage
import app.mms2.ThreadRecipients
import android.graphics.BitmapFactory
import carrier.CarrierPolicyResolver
import core.GroupMmsComposerWorkflow

/**
 * Binding class: the constructor used picks the piece. (context, 17) and (context) post the app's
 * message notifications; (context, store) sends SMS through the outbox of that store.
 */
class MessageHandler private constructor(
    @JvmField val kind: Int,
    @JvmField val context: Context,
    private val store: SmsMessageStore?,
) {
    constructor(context: Context, kind: Int) : this(kind, context, null)

    constructor(context: Context) : this(NOTIFIER, context, null)

    constructor(context: Context, store: SmsMessageStore) : this(SENDER, context, store)

    /**
     * A view binding of three views of a screen's content: kind 4 the account rows, 5 the
     * diagnostics content, 6 the diagnostics unlock form, 7 the settings rows.
     */
    constructor(first: View, second: View, third: View, kind: Int) : this(kind, first.context, null) {
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * The conversation screen's direct MMS composer: it hands messages to [sender], reads the group
     * MMS workflow from [workflow] (filled once the workflow is built) and the SMS drafts from [drafts].
     */
    constructor(sender: SenderAdapter, workflow: Ref.ObjectRef<*>, drafts: SmsDraftRepository) :
        this(DIRECT_MMS_COMPOSER, sender.sender.context, null) {
        this.first = sender
        this.second = workflow
        this.third = drafts
    }

    /** Kind 14: the incoming MMS graph's callback handler over its listener, access state and backend events. */
    internal constructor(
        callbackListener: CompletionListener,
        accessState: DeviceInfo,
        backendEvents: FailureCause,
        kind: Int,
    ) : this(kind, accessState.context, null) {
        this.first = callbackListener
        this.second = accessState
        this.third = backendEvents
    }

    var first: Any? = null
        private set
    var second: Any? = null
        private set
    var third: Any? = null
        private set

    val notificationManager = NotificationManagerCompat.from(context)

    /** The threads an MMS notification names (MmsNotificationBuilder). */
    val threadRepository: ThreadRepository by lazy { ThreadRepository(context) }

    fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun createNotificationChannels() {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                INCOMING_CHANNEL,
                context.getString(R.string.channel_incoming_messages),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        manager.createNotificationChannel(
            NotificationChannel(
                FAILED_CHANNEL,
                context.getString(R.string.channel_failed_messages),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    /** The lock-screen stand-in for a message notification: it names no sender or text. */
    fun buildIncomingNotification(): Notification =
        NotificationCompat.Builder(context, INCOMING_CHANNEL)
            .setSmallIcon(R.drawable.ic_message_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_new_message))
            .build()

    /** Marks the thread read from the notification; the request code keeps threads apart. */
    fun buildMarkReadAction(threadId: Long): NotificationCompat.Action {
        val intent = Intent(context, MarkConversationReadReceiver::class.java)
            .setAction(MARK_READ_ACTION)
            .setData(conversationUri(threadId))
        MessageUtils.writeAction(intent, NotificationConversationAction(threadId, null, null))
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            deterministicNotificationId(threadId),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Action.Builder(
            R.drawable.ic_message_notification,
            context.getString(R.string.notification_mark_read),
            pendingIntent,
        )
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build()
    }

    /** Posts unless notifications are not permitted, which SecurityException reports. */
    fun notifySafely(notificationId: Int, notification: Notification) {
        notificationManager.notify(notificationId, notification)
    }

    /**
     * One MessagingStyle notification for a thread, its messages oldest first: the newest gives
     * the text, the first the thread, sender and subscription. Reply is offered only with a valid
     * subscription to reply from; mark-read always.
     */
    fun postVisibleMessageNotification(messages: List<Message>): NotificationResult {
        require(messages.isNotEmpty()) { "At least one incoming message is required" }
        val first = messages.first()
        require(messages.all { it.threadId == first.threadId }) {
            "Notification history must belong to one thread"
        }
        createNotificationChannels()
        val threadId = first.threadId
        val notificationId = deterministicNotificationId(threadId)
        val user = Person.Builder()
            .setName(context.getString(R.string.notification_self_name))
            .setKey(context.packageName)
            .build()
        val title = first.address.orEmpty()
        val style = NotificationCompat.MessagingStyle(user)
            .setConversationTitle(title)
            .setGroupConversation(false)
        for (message in messages) {
            val sender = Person.Builder()
                .setName(message.address)
                .setKey(message.address)
                .build()
            style.addMessage(NotificationCompat.MessagingStyle.Message(message.body, message.timestampMillis, sender))
        }
        val builder = NotificationCompat.Builder(context, INCOMING_CHANNEL)
            .setSmallIcon(R.drawable.ic_message_notification)
            .setContentTitle(title)
            .setContentText(messages.last().body)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(buildIncomingNotification())
        val subscriptionId = first.subscriptionId
        // A tap opens the thread; its URI data keeps the threads' PendingIntents apart.
        val conversation = buildConversationIntent(context, threadId, title, subscriptionId.takeIf { it >= 0 }, title)
            .setData(conversationUri(threadId))
        builder.setContentIntent(
            PendingIntent.getActivity(
                context,
                notificationId,
                conversation,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        if (SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            val replyIntent = Intent(context, NotificationReplyReceiver::class.java)
                .setAction(NOTIFICATION_REPLY_ACTION)
                .setData(conversationUri(threadId))
            MessageUtils.writeAction(replyIntent, NotificationConversationAction(threadId, title, subscriptionId))
            // The system fills in the reply text, so the intent has to stay mutable.
            val mutability = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val replyPendingIntent = PendingIntent.getBroadcast(
                context,
                notificationId,
                replyIntent,
                mutability or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val remoteInput = RemoteInput.Builder(REPLY_KEY)
                .setLabel(context.getString(R.string.notification_reply))
                .build()
            builder.addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.ic_reply,
                    context.getString(R.string.notification_reply),
                    replyPendingIntent,
                )
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .build(),
            )
        }
        builder.addAction(buildMarkReadAction(threadId))
        notifySafely(notificationId, builder.build())
        return NotificationPosted(notificationId)
    }

    /**
     * Tells the user that a message to the thread's address was not sent. One failure notification
     * per thread: a later failure replaces it.
     */
    fun lookupAddress(fallbackThreadKey: String?, fallbackThreadId: Long): NotificationResult =
        runCatchingNotification {
            createNotificationChannels()
            val notificationId = deterministicNotificationId(fallbackThreadId) xor 0x5f3759df
            val notification = NotificationCompat.Builder(context, FAILED_CHANNEL)
                .setSmallIcon(R.drawable.ic_message_notification)
                .setContentTitle(context.getString(R.string.failed_sms_title))
                .setContentText(context.getString(R.string.failed_sms_text, fallbackThreadKey.orEmpty()))
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setPublicVersion(buildIncomingNotification())
                .build()
            notifySafely(notificationId, notification)
            NotificationPosted(notificationId)
        }

    /**
     * Writes the message to the outbox, then hands its parts to the platform with a sent and a
     * delivered report per part. A send the platform refuses moves the row to failed.
     */
    suspend fun sendViaOutbox(request: SendSmsRequest): ProcessOutcome {
        val store = checkNotNull(store) { "MessageHandler kind $kind does not send" }
        when {
            request.address.isBlank() -> return Rejected(ComposerUnavailable)
            request.body.isEmpty() -> return Rejected(ComposerUnavailable)
            !SubscriptionManager.isValidSubscriptionId(request.subscriptionId) ->
                return Rejected(ComposerRejected)
        }
        val outgoing = OutgoingMessageRequest(
            request.address,
            request.body,
            request.subscriptionId,
            request.timestampMillis,
        )
        val message = when (val inserted = store.runOperation("persist outgoing") { store.insertOutgoing(outgoing) }) {
            is ValueHolder -> inserted.value
            is Failure -> return PersistenceFailed(inserted.reason)
        }
        return try {
            val smsManager = smsManagerFor(request.subscriptionId)
            val parts = smsManager.divideMessage(request.body)
            val sent = ArrayList<PendingIntent>()
            val delivered = ArrayList<PendingIntent>()
            parts.indices.forEach { index ->
                val identity = SmsCallbackIdentity(
                    message.id,
                    message.threadId,
                    request.address,
                    request.subscriptionId,
                    index,
                    parts.size,
                )
                sent += reportIntent(SmsSentReceiver::class.java, SMS_SENT_ACTION, identity)
                delivered += reportIntent(SmsDeliveredReceiver::class.java, SMS_DELIVERED_ACTION, identity)
            }
            smsManager.sendMultipartTextMessage(request.address, null, parts, sent, delivered)
            Accepted(message, parts.size)
        } catch (e: Exception) {
            val marked = store.markSendFailed(message.id)
            DispatchFailed(message, PlatformFailure(e), (marked as? WriteFailure)?.reason)
        }
    }

    /**
     * Routes a direct message (kind [DIRECT_MMS_COMPOSER]) by the subscription's carrier policy:
     * plain text to one recipient within the carrier's SMS limits goes on as an SMS ([SendAsSms]);
     * text the carrier wants as MMS, or text with attachments, is kept as the thread's MMS draft.
     * A policy that can't be read or a message the limits reject is retained with the reason.
     */
    suspend fun composeMms(request: DirectMmsSendRequest): FailureResult2 {
        val sender = first as SenderAdapter
        val workflow = (second as Ref.ObjectRef<*>).element as GroupMmsComposerWorkflow
        if (request.recipient.isBlank()) return Retained(null, NoRecipient)
        val policy = when (val lookup = CarrierPolicyResolver(sender.sender.context).resolve(request.subscriptionId)) {
            is Available -> lookup.policy
            is Unavailable -> return Retained(null, RoutingState(CarrierPolicyUnavailableFailure(lookup.reason)))
        }
        val attachments = request.attachments.filterIsInstance<DraftAttachment>()
        val draft = OutgoingMessageDraft(
            to = listOf(request.recipient),
            text = request.body,
            attachments = attachments.mapIndexed { index, attachment -> snapshotOf(index, attachment) },
            smsSegmentCount = request.smsSegmentCount,
        )
        return when (val outcome = DraftValidator.validate(draft, policy)) {
            is app.draft.SendAsSms -> SendAsSms(outcome.recipient, outcome.text, request.subscriptionId)
            is RejectedList ->
                Retained(null, RoutingState(InvalidMessageFailure(outcome.failures.map { it.toString() })))
            is RejectedFailures -> Retained(null, RoutingState(InvalidMessageFailure(outcome.failures)))
            is SendAsMms -> {
                // The message goes as an MMS to the one recipient; the SMS draft it replaces (its
                // shadow) is cleaned up once the MMS is queued.
                val thread = ThreadRecipients(request.threadId, listOf(request.recipient))
                val sent = workflow.sendGroup(thread, request.body, attachments, request.subscriptionId, request.nowMillis)
                val exact = sent.exactDraft
                val operation = exact?.let { draft ->
                    workflow.operationsOf(request.threadId).lastOrNull { it.messageId == draft.draftRef.messageId }
                }
                when {
                    exact != null && operation != null -> Queued(operation, exact, resolveDraftShadow(request, exact))
                    else -> Retained(exact, PromotionState(sent.result))
                }
            }
        }
    }

    /**
     * Cleans up the thread's SMS draft once [exactDraft] carries the message as an MMS: the draft
     * holding the sent text is deleted; a draft edited since stays (Pending); none to clean up is
     * skipped.
     */
    suspend fun resolveDraftShadow(request: DirectMmsSendRequest, exactDraft: MmsDraftMessage?): SendOutcome {
        if (exactDraft == null) return Dropped
        val drafts = third as SmsDraftRepository
        val shadow = when (val loaded = drafts.loadDraft(request.threadId)) {
            is ValueHolder -> loaded.value ?: return CleanupSkipped
            is Failure -> return CleanupFailed(IllegalStateException("SMS draft unavailable: ${loaded.reason}"))
        }
        if (shadow.body != request.body) return Pending
        return when (val deleted = drafts.deleteDraft(shadow)) {
            is ValueHolder -> when (deleted.value) {
                DraftDeleted -> Delivered
                DraftAlreadyGone -> CleanupSkipped
                DraftChanged -> Pending
            }
            is Failure -> CleanupFailed(IllegalStateException("SMS draft not deleted: ${deleted.reason}"))
        }
    }

    private fun snapshotOf(index: Int, attachment: DraftAttachment): AttachmentSnapshot {
        val data = attachment.getData()
        if (!attachment.contentType.startsWith("image/")) {
            return AttachmentSnapshot(attachment.contentType, "part$index", data)
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        return AttachmentSnapshot(attachment.contentType, "part$index", data, bounds.outWidth, bounds.outHeight)
    }

    private fun smsManagerFor(subscriptionId: Int): SmsManager =
        if (Build.VERSION.SDK_INT >= 31) {
            context.getSystemService(SmsManager::class.java).createForSubscriptionId(subscriptionId)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }

    /** Mutable, because the platform adds the result extras; the data URI keeps parts apart. */
    private fun reportIntent(receiver: Class<*>, action: String, identity: SmsCallbackIdentity): PendingIntent {
        val intent = Intent(context, receiver)
            .setAction(action)
            .setData(
                Uri.Builder().scheme("jennamessages").authority("sms")
                    .appendPath(identity.messageId.toString())
                    .appendPath(identity.partIndex.toString())
                    .build(),
            )
        writeIdentity(intent, identity)
        val mutability = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(context, 0, intent, mutability or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    companion object {
        private const val NOTIFIER = 17
        private const val SENDER = 18
        private const val DIRECT_MMS_COMPOSER = 19
        const val INCOMING_CHANNEL = "incoming_messages"
        const val FAILED_CHANNEL = "failed_messages"
        const val MARK_READ_ACTION = "com.lannerix.jennamessages.action.MARK_READ"
        const val NOTIFICATION_REPLY_ACTION = "com.lannerix.jennamessages.action.NOTIFICATION_REPLY"
        const val SMS_SENT_ACTION = "com.lannerix.jennamessages.action.SMS_SENT"
        const val SMS_DELIVERED_ACTION = "com.lannerix.jennamessages.action.SMS_DELIVERED"

        /** The RemoteInput key that NotificationReplyReceiver reads the reply under. */
        const val REPLY_KEY = "notification_reply"

        /** One notification per thread; markConversationRead cancels the same id. */
        @JvmStatic
        fun deterministicNotificationId(threadId: Long): Int = threadId.hashCode()

        /** Per-thread data, so PendingIntents of different threads stay distinct. */
        @JvmStatic
        fun conversationUri(threadId: Long): Uri =
            Uri.Builder().scheme("jennamessages").authority("conversation")
                .appendPath(threadId.toString())
                .build()

        /** A failure to post (a SecurityException, a bad argument) is returned, not thrown. */
        internal inline fun runCatchingNotification(block: () -> NotificationResult): NotificationResult =
            try {
                block()
            } catch (e: Exception) {
                Failed(e)
            }
    }
}
