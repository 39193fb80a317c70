/*
 * Runs one of several unrelated jobs picked by the integer kind, treating input and holder as
 * whatever types that branch casts them to, and returns that branch's result as Any?. Calling the
 * object as a function dispatches through invoke, and a kind paired with the wrong argument types
 * fails at the first cast. The SMS branches read and write the Telephony content provider and
 * report outcomes as ValueHolder or Failure. The MMS operation, callback and dispatch branches
 * keep their records in SharedPreferences, write them with synchronous commit, and report outcomes
 * through returned result objects. Kind 11 parses a send confirmation and throws SendConfException
 * on bad headers, and kind 12 builds and posts a message notification.
 */
package app.codec

import android.app.PendingIntent
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Telephony
import android.telephony.SubscriptionManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import app.dispatch.AlreadyDispatched
import app.dispatch.DispatchConflict
import app.dispatch.DispatchFailed
import app.dispatch.DispatchFound
import app.dispatch.DispatchLookupFailed
import app.dispatch.DispatchMissing
import app.dispatch.DispatchNotComplete
import app.draft.DispatchRecord
import app.dispatch.DispatchRemoveFailed
import app.dispatch.DispatchRemoved
import app.dispatch.DispatchStarted
import app.draft.DispatchState
import app.dispatch.JournalFull
import app.dispatch.JournalLoadFailed
import app.dispatch.JournalLoaded
import app.dispatch.JournalStep
import app.dispatch.JournalStorageFailure
import app.dispatch.NoDispatchToRemove
import app.dispatch.SmsProvider
import app.dispatch.TokenUnavailable
import app.mms.AlreadyStarted
import app.mms.CapacityReached
import app.mms.Found
import app.mms.IdentityConflict
import app.mms.IncomingMmsState
import app.mms.InvalidIdentity
import app.mms.InvalidOperation
import app.mms.InvalidRecord
import app.mms.LoadFailed
import app.mms.Loaded
import app.mms.LookupFailed
import app.mms.MmsOperation
import app.mms.MmsOperationEngine
import app.mms.MmsOperationIdentity
import app.mms.MmsOperations
import app.draft.NotComplete
import app.mms.NotFound
import app.mms.NothingToRemove
import app.mms.OperationValidator
import app.mms.PruneDone
import app.mms.PruneFailed
import app.mms.RemoveFailed
import app.mms.Removed
import app.mms.StartFailed
import app.mms.StartRejected
import app.mms.Started
import app.mms.StorageFailed
import app.mms.StoreStep
import app.mms.TokenConflict
import app.messaging3.Message
import app.model.MessageStatus
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.notifications.NotificationReplyReceiver
import app.notify.MessageNotifier
import app.mms3.MmsMessageId
import app.mms3.MmsTransactionId
import app.mms4.SendConf
import app.records.DispatchRecords
import app.reply.ReplyIntents
import app.reply.ReplyTarget
import app.sms.AlreadyPersisted
import app.sms.ConversationIntents
import app.sms.DraftAlreadyGone
import app.sms.DraftChanged
import app.sms.DraftDeleted
import app.sms.Failure
import app.sms.IncomingMessageRequest
import app.sms.OutgoingMessageRequest
import app.sms.Persisted
import app.sms.ProviderRejected
import app.sms.ProviderUnavailable
import app.sms.QueryUnavailable
import app.sms.RowAbsent
import app.sms.RowPresent
import app.sms.SmsDraft
import app.sms.SmsDraftRepository
import app.sms.SmsMessageStore
import app.sms.UnexpectedRowCount
import app.sms.ValueHolder
import app.messaging2.MessageHandler
import app.mms4.BodylessPdu
import app.wsp.SendConfException
import app.wsp.SendConfParser
import java.util.UUID
import mms.staging.CallbackAlreadyApplied
import mms.staging.CallbackApplied
import mms.staging.CallbackDuplicate
import mms.staging.CallbackFailed
import mms.staging.CallbackIdentity
import mms.staging.CallbackNotApplied
import mms.staging.CallbackOperation
import mms.staging.CallbackOwner
import mms.staging.CallbackRecordCodec
import mms.staging.CallbackRejected
import mms.staging.CallbackResolution
import mms.staging.CallbackStored
import mms.staging.ExpectedRecord
import mms.staging.NoPayload
import mms.staging.NothingRecorded
import mms.staging.OperationMismatch
import mms.staging.OwnerMismatch
import mms.staging.ParsedMmsTransportCallback
import mms.staging.PayloadMismatch
import mms.staging.ResolutionConflict
import mms.staging.SharedPrefsCallbackStore
import mms.staging.StorageFailure
import mms.staging.StorageStep
import mms.staging.TerminalRecord

/**
 * Each instance fixes a branch and its two arguments at construction and does nothing until it is
 * invoked. Kind values 0 to 15 select the branches in invoke, and any other value reaches the
 * final else. Neither input nor holder is checked before use, so a kind paired with the wrong
 * argument types fails with ClassCastException at that branch's first cast.
 */
class MessageTask(
    @JvmField val kind: Int,
    @JvmField val input: Any,
    @JvmField val holder: Any,
) : () -> Any? {

    /**
     * Builds one MessagingStyle notification for a thread from a list of its messages and posts it
     * through the MessageNotifier passed as holder. The first message supplies the title, content
     * text, thread ID and subscription ID, and the others only add history lines. The returned ID
     * comes from MessageNotifier.notificationId(threadId) and is also the request code of the
     * content and reply PendingIntents.
     */
    private fun postIncomingNotification(): Any {
        @Suppress("UNCHECKED_CAST")
        val messages = input as List<Message>
        // An empty list is rejected with IllegalArgumentException before the notifier is touched.
        require(messages.isNotEmpty()) { "At least one incoming message is required" }
        val first = messages.first()
        // The title, content intent and reply target all come from the first message, so a list
        // spanning threads is refused rather than shown under one thread's title.
        require(messages.all { it.threadId == first.threadId }) {
            "Notification history must belong to one thread"
        }
        val notifier = holder as MessageNotifier
        notifier.ensureChannel()
        val notificationId = MessageNotifier.notificationId(first.threadId)
        val context = notifier.context
        // The local user is keyed by the app's package name, which keeps that Person apart from
        // the message senders, who are keyed by their addresses.
        val user = Person.Builder()
            .setName(context.getString(R.string.notification_self_name))
            .setKey(context.packageName)
            .build()
        val title = first.address
        val style = NotificationCompat.MessagingStyle(user)
            .setConversationTitle(title)
            .setGroupConversation(false)
        // A sender Person is built from each message's own address, so each history line is
        // attributed to the address stored on it, while the title stays the first message's
        // address.
        for (message in messages) {
            val sender = Person.Builder()
                .setName(message.address)
                .setKey(message.address)
                .build()
            // addMessage keeps only the most recent 25 messages.
            style.addMessage(NotificationCompat.MessagingStyle.Message(message.body, message.date, sender))
        }
        val builder = NotificationCompat.Builder(context, "incoming_messages")
            .setSmallIcon(2131165387)
            .setContentTitle(title)
            .setContentText(first.body)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        // A negative subscription ID is passed on as null, so ConversationIntents and ReplyTarget
        // receive either a non-negative ID or no ID at all.
        val subscriptionId = first.subscriptionId
        val intent = ConversationIntents.create(
            context,
            first.threadId,
            title,
            subscriptionId.takeIf { it >= 0 },
            title,
        )
        val threadId = first.threadId
        // Intent.filterEquals compares data URIs, so a per-thread URI, together with the
        // per-thread request code, keeps the PendingIntents of different threads apart even though
        // FLAG_UPDATE_CURRENT replaces the extras of a matching one.
        intent.data = MessageNotifier.threadUri(threadId)
        val contentIntent = PendingIntent.getActivity(
            context,
            MessageNotifier.notificationId(threadId),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        builder.setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setVisibility(notifier.lockScreenVisibility())
        // Only a valid subscription ID gets an inline reply action; without one, the notification
        // still gets the mark-read action further down.
        if (SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            val target = ReplyTarget(threadId, title, subscriptionId.takeIf { it >= 0 })
            // The reply broadcast is explicit to NotificationReplyReceiver, and
            // ReplyIntents.writeTarget puts the ReplyTarget built above into the intent.
            val replyIntent = Intent(context, NotificationReplyReceiver::class.java)
            replyIntent.action = "com.lannerix.jennamessages.action.NOTIFICATION_REPLY"
            ReplyIntents.writeTarget(replyIntent, target)
            // The reply text is filled in by the system, so the intent has to stay mutable.
            val mutability = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val replyPendingIntent = PendingIntent.getBroadcast(
                context,
                MessageNotifier.notificationId(threadId),
                replyIntent,
                mutability or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // NotificationReplyReceiver reads the reply under the key "notification_reply".
            val remoteInput = RemoteInput.Builder("notification_reply").setLabel(context.getString(R.string.notification_reply)).build()
            // The action carries the RemoteInput and is tagged with the reply semantic action, so
            // the system treats it as a reply button; generated replies are allowed.
            val replyAction = NotificationCompat.Action.Builder(
                2131165404,
                context.getString(R.string.notification_reply),
                replyPendingIntent,
            )
                .addRemoteInput(remoteInput)
                .setAllowGeneratedReplies(true)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .build()
            builder.addAction(replyAction)
        }
        // This action is added to every notification after the optional reply action, so when both
        // exist the order is reply, then mark read.
        builder.addAction(notifier.markReadAction(threadId))
        val notification = builder.build()
        notifier.post(notificationId, notification)
        return notificationId
    }

    /**
     * Selects the branch by kind. Each branch returns its own result type, and an early return
     * inside a branch leaves invoke directly with that result.
     */
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // Runs H5.m_2.g on the descriptor and json first. It then gathers, for each
                // position, the names listed on the first G5.s_2 found in descriptor.h(position),
                // each mapped to that position.
                val json = holder as G5.c_2
                val descriptor = input as D5.e_2
                H5.m_2.g(descriptor, json)
                val owners = LinkedHashMap<String, Int>()
                for (position in 0 until descriptor.d()) {
                    // Positions with no G5.s_2 entry are skipped, and only the first such entry
                    // per position is read; a null names list counts as empty.
                    val suggested = descriptor.h(position).filterIsInstance<G5.s_2>().firstOrNull() ?: continue
                    suggested.names.orEmpty().forEach { name ->
                        val entity = if (descriptor.c() == D5.g_2.c) "enum value" else "property"
                        // A name is rejected if any earlier position, or the same position, has
                        // already claimed it. For example, if positions 0 and 3 both list "id",
                        // reaching position 3 throws B5.d_2 naming the entries at 3 and 0. The
                        // entity word only changes the message text.
                        if (owners.containsKey(name)) {
                            throw B5.d_2(
                                "The suggested name '$name' for $entity ${descriptor.e(position)} is already one of the names for $entity " +
                                    "${descriptor.e(owners.getValue(name))} in $descriptor",
                            )
                        }
                        owners[name] = position
                    }
                }
                // With no names at all the shared empty map is returned. Otherwise the
                // LinkedHashMap keeps names in the order they were first seen.
                if (owners.isEmpty()) emptyMap<String, Int>() else owners
            }
            1 -> {
                // Deletes a draft only if its row still matches the snapshot in every listed
                // column, so a draft edited since it was read is left alone.
                val target = input as SmsDraft
                val address = target.address
                val arguments = mutableListOf(
                    target.id.toString(),
                    target.threadId.toString(),
                    Telephony.TextBasedSmsColumns.MESSAGE_TYPE_DRAFT.toString(),
                    target.body,
                    target.date.toString(),
                )
                val where = buildString {
                    append("_id = ? AND thread_id = ? AND type = ? AND body = ? AND date = ?")
                    // SQL equality never matches NULL, so a null address needs IS NULL and adds no
                    // argument. The placeholders and the argument list then stay at five each, or
                    // six each with an address.
                    if (address == null) {
                        append(" AND address IS NULL")
                    } else {
                        append(" AND address = ?")
                        arguments += address
                    }
                }
                val repository = holder as SmsDraftRepository
                val deleted = repository.resolver.delete(
                    Telephony.Sms.CONTENT_URI,
                    where,
                    arguments.toTypedArray(),
                )
                // Exactly one deleted row counts as success. Zero means the exact match failed, so
                // a lookup by ID alone tells a changed draft from one that is already removed.
                // More than one is reported as UnexpectedRowCount carrying the count.
                when (deleted) {
                    0 -> {
                        // Nothing matched exactly: find out whether the row changed or is already gone.
                        val uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, target.id)
                        // Only existence matters, so only _id is projected. The use block closes
                        // the cursor, and a null cursor from the resolver becomes
                        // QueryUnavailable.
                        val lookup = repository.resolver.query(uri, arrayOf("_id"), null, null, null)
                            ?.use { rows -> if (rows.moveToFirst()) RowPresent else RowAbsent }
                            ?: QueryUnavailable
                        when (lookup) {
                            is RowPresent -> ValueHolder(DraftChanged)
                            RowAbsent -> ValueHolder(DraftAlreadyGone)
                            QueryUnavailable -> Failure(ProviderUnavailable)
                        }
                    }
                    1 -> ValueHolder(DraftDeleted)
                    else -> Failure(UnexpectedRowCount("delete exact draft", deleted))
                }
            }
            2 -> {
                // Inserts an outgoing SMS into the outbox and returns it as a Message with status
                // SENDING, built from the request rather than read back from the provider.
                val store = input as SmsMessageStore
                val context = store.context
                val request = holder as OutgoingMessageRequest
                val address = request.address
                // The thread lookup comes first so the row can carry its thread ID; a result of
                // zero or below stops the branch before anything is inserted.
                val threadId = Telephony.Threads.getOrCreateThreadId(context, setOf(address))
                if (threadId <= 0L) return Failure(ProviderRejected("create thread"))
                val values = ContentValues().apply {
                    put(Telephony.TextBasedSmsColumns.ADDRESS, address)
                    put(Telephony.TextBasedSmsColumns.BODY, request.body)
                    put(Telephony.TextBasedSmsColumns.DATE, request.date)
                    // An outgoing row starts with no sent time and is already read and seen,
                    // matching dateSent 0 and read true in the returned Message.
                    put(Telephony.TextBasedSmsColumns.DATE_SENT, 0L)
                    put(Telephony.TextBasedSmsColumns.READ, 1)
                    put(Telephony.TextBasedSmsColumns.SEEN, 1)
                    put(Telephony.TextBasedSmsColumns.THREAD_ID, threadId)
                    put(Telephony.TextBasedSmsColumns.TYPE, Telephony.TextBasedSmsColumns.MESSAGE_TYPE_OUTBOX)
                    put(Telephony.TextBasedSmsColumns.STATUS, Telephony.TextBasedSmsColumns.STATUS_PENDING)
                    put(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID, request.subscriptionId)
                }
                val uri = store.resolver.insert(Telephony.Sms.Outbox.CONTENT_URI, values)
                    ?: return Failure(ProviderRejected("insert outbox"))
                // parseId throws NumberFormatException when the last path segment is not a number
                // and returns -1 when there is no segment. Both cases, and an ID of zero, end in
                // ProviderRejected.
                val id = try {
                    ContentUris.parseId(uri).takeIf { it > 0L }
                } catch (_: NumberFormatException) {
                    null
                } ?: return Failure(ProviderRejected("parse outbox id"))
                ValueHolder(
                    Message(
                        id = id,
                        threadId = threadId,
                        address = address,
                        body = request.body,
                        date = request.date,
                        dateSent = 0L,
                        read = true,
                        subscriptionId = request.subscriptionId,
                        status = MessageStatus.SENDING,
                    ),
                )
            }
            3 -> {
                // Stores an incoming SMS unless an identical inbox row already exists, returning
                // AlreadyPersisted for the existing row or Persisted for the new one.
                val store = input as SmsMessageStore
                val context = store.context
                val request = holder as IncomingMessageRequest
                val address = request.address
                val sentTimestamp = request.dateSent
                val subscriptionId = request.subscriptionId
                // Address, body, sender timestamp, inbox type and subscription ID form the match.
                // request.date is not part of it, so the same message received at another local
                // time still counts as a duplicate.
                val selection = Telephony.Sms.ADDRESS + " = ? AND " +
                    Telephony.Sms.BODY + " = ? AND " +
                    Telephony.Sms.DATE_SENT + " = ? AND " +
                    Telephony.Sms.TYPE + " = ? AND " +
                    Telephony.Sms.SUBSCRIPTION_ID + " = ?"
                val arguments = arrayOf(
                    address,
                    request.body,
                    sentTimestamp.toString(),
                    Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX.toString(),
                    subscriptionId.toString(),
                )
                // Query existing inbound rows before creating a thread for the sender.
                val existing = store.resolver.query(
                    Telephony.Sms.CONTENT_URI,
                    SmsMessageStore.messageColumns,
                    selection,
                    arguments,
                    "${Telephony.Sms._ID} ASC",
                )?.use { rows ->
                    if (rows.moveToFirst()) {
                        // With several matches, the ascending _id order makes the lowest ID the
                        // one returned. Type and status are read first and combined by
                        // MessageStatus.fromColumns.
                        val type = rows.getInt(rows.getColumnIndexOrThrow(Telephony.Sms.TYPE))
                        val status = rows.getInt(rows.getColumnIndexOrThrow(Telephony.Sms.STATUS))
                        // Null address or body columns are read as empty strings, and read is true
                        // only for a stored value of exactly 1.
                        Message(
                            id = rows.getLong(rows.getColumnIndexOrThrow(Telephony.Sms._ID)),
                            threadId = rows.getLong(rows.getColumnIndexOrThrow(Telephony.Sms.THREAD_ID)),
                            address = rows.getString(rows.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)).orEmpty(),
                            body = rows.getString(rows.getColumnIndexOrThrow(Telephony.Sms.BODY)).orEmpty(),
                            date = rows.getLong(rows.getColumnIndexOrThrow(Telephony.Sms.DATE)),
                            dateSent = rows.getLong(rows.getColumnIndexOrThrow(Telephony.Sms.DATE_SENT)),
                            read = rows.getInt(rows.getColumnIndexOrThrow(Telephony.Sms.READ)) == 1,
                            subscriptionId = rows.getInt(rows.getColumnIndexOrThrow(Telephony.Sms.SUBSCRIPTION_ID)),
                            status = MessageStatus.fromColumns(type, status),
                        )
                    } else {
                        null
                    }
                }
                when {
                    // A found duplicate is returned without creating a thread or writing anything.
                    existing != null -> ValueHolder(AlreadyPersisted(existing))
                    else -> {
                        val threadId = Telephony.Threads.getOrCreateThreadId(context, setOf(address))
                        if (threadId <= 0L) {
                            Failure(ProviderRejected("create incoming thread"))
                        } else {
                            val values = ContentValues().apply {
                                put(Telephony.TextBasedSmsColumns.ADDRESS, address)
                                put(Telephony.TextBasedSmsColumns.BODY, request.body)
                                put(Telephony.TextBasedSmsColumns.DATE, request.date)
                                put(Telephony.TextBasedSmsColumns.DATE_SENT, sentTimestamp)
                                // A new incoming row is unread and unseen, matching read false in
                                // the returned Message.
                                put(Telephony.TextBasedSmsColumns.READ, 0)
                                put(Telephony.TextBasedSmsColumns.SEEN, 0)
                                put(Telephony.TextBasedSmsColumns.THREAD_ID, threadId)
                                put(
                                    Telephony.TextBasedSmsColumns.TYPE,
                                    Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX,
                                )
                                put(
                                    Telephony.TextBasedSmsColumns.STATUS,
                                    Telephony.TextBasedSmsColumns.STATUS_NONE,
                                )
                                put(Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID, subscriptionId)
                                // The service center column is set only when the request has one;
                                // otherwise it is left out of the insert.
                                request.serviceCenter?.let { put(Telephony.Sms.SERVICE_CENTER, it) }
                            }
                            val uri = store.resolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values)
                                ?: return Failure(ProviderRejected("insert incoming"))
                            // The same ID rule as the outbox insert applies: a non-numeric,
                            // missing or non-positive ID ends in ProviderRejected.
                            val id = try {
                                ContentUris.parseId(uri).takeIf { it > 0L }
                            } catch (_: NumberFormatException) {
                                null
                            } ?: return Failure(ProviderRejected("parse incoming id"))
                            ValueHolder(
                                Persisted(
                                    Message(
                                        id = id,
                                        threadId = threadId,
                                        address = address,
                                        body = request.body,
                                        date = request.date,
                                        dateSent = request.dateSent,
                                        read = false,
                                        subscriptionId = request.subscriptionId,
                                        status = MessageStatus.RECEIVED,
                                    ),
                                ),
                            )
                        }
                    }
                }
            }
            4 -> {
                // Applies a parsed transport callback to the record stored under its token. An
                // expected record becomes a terminal one, and an exact repeat on a terminal record
                // is recognised instead of being written again.
                val request = holder as ParsedMmsTransportCallback
                val callback = request.callback
                val store = input as SharedPrefsCallbackStore
                val storageKey = SharedPrefsCallbackStore.recordKey(callback.token)
                val preferences = store.preferences
                // Reading through preferences.all returns the value whatever its type, so a
                // non-String entry is seen and handed to recovery instead of raising
                // ClassCastException.
                val stored = preferences.all[storageKey]
                if (stored == null) {
                    // A missing record is a plain NothingRecorded only when neither this token nor
                    // the store as a whole is flagged as corrupted; otherwise store.recover
                    // decides, with no stored value.
                    if (!store.hasCorruption(callback.token) &&
                        !preferences.contains("callback_corruption_present")
                    ) {
                        CallbackNotApplied(NothingRecorded)
                    } else {
                        store.recover(request, null)
                    }
                } else {
                    // A value that is not a String, or that parseRecord cannot read for this
                    // token, goes to store.recover together with the raw value.
                    val existing = (stored as? String)?.let {
                        SharedPrefsCallbackStore.parseRecord(it, callback.token)
                    } ?: return store.recover(request, stored)
                    // The clock is read once, so the resolution built below carries a single
                    // timestamp.
                    val appliedAt = store.clock()
                    val decision = when {
                        // The operation is checked before the owner, so a callback that is wrong
                        // in both is reported as OperationMismatch.
                        existing.identity.operation != callback.operation ->
                            CallbackRejected(OperationMismatch(existing.identity.operation, callback.operation))
                        existing.identity.owner != callback.owner ->
                            CallbackRejected(OwnerMismatch(existing.identity.owner, callback.owner))
                        else -> {
                            val payload = request.payload
                            // Outgoing messages must carry a payload; every other operation must not.
                            val payloadAllowed = if (callback.operation == CallbackOperation.OUTGOING_MESSAGE) {
                                payload != NoPayload
                            } else {
                                payload == NoPayload
                            }
                            if (!payloadAllowed) {
                                CallbackRejected(PayloadMismatch)
                            } else {
                                val resolution = CallbackResolution(
                                    callback,
                                    request.resultCode,
                                    request.httpStatus,
                                    appliedAt,
                                    payload,
                                    request.source,
                                )
                                // An ExpectedRecord becomes a TerminalRecord that keeps its
                                // identity, attempt, registration time and origin, with the new
                                // resolution and null in the remaining slot. Nothing is written
                                // until the decision is handled below.
                                when (existing) {
                                    is ExpectedRecord -> CallbackStored(
                                        TerminalRecord(
                                            existing.identity,
                                            existing.attempt,
                                            existing.registeredAt,
                                            resolution,
                                            null,
                                            existing.origin,
                                        ),
                                    )
                                    is TerminalRecord -> {
                                        // A repeat on a terminal record is compared on result
                                        // code, HTTP status, payload and source, but not on
                                        // appliedAt. For example, a second delivery with equal
                                        // fields but a newer clock returns CallbackDuplicate with
                                        // the saved resolution, while a different httpStatus gives
                                        // ResolutionConflict.
                                        val saved = existing.resolution
                                        if (
                                            saved.resultCode == request.resultCode &&
                                            saved.httpStatus == request.httpStatus &&
                                            saved.payload == payload &&
                                            saved.source == request.source
                                        ) CallbackDuplicate(saved) else
                                            CallbackRejected(ResolutionConflict(saved, resolution))
                                    }
                                }
                            }
                        }
                    }
                    // Only CallbackStored writes anything. commit is synchronous, and a false
                    // result is reported as StorageFailure at the RECORD step; a duplicate returns
                    // the saved resolution, not the new one.
                    when (decision) {
                        is CallbackStored -> {
                            val record = decision.record
                            if (!preferences.edit().putString(
                                    storageKey,
                                    CallbackRecordCodec.encode(record),
                                ).commit()
                            ) {
                                CallbackFailed(StorageFailure(StorageStep.RECORD))
                            } else {
                                CallbackApplied(record.resolution)
                            }
                        }
                        is CallbackDuplicate -> CallbackAlreadyApplied(decision.resolution)
                        is CallbackRejected -> CallbackNotApplied(decision.reason)
                    }
                }
            }
            5 -> {
                // Starts a new MMS operation after validation, pruning and duplicate checks, then
                // writes it under its token. Every outcome, including storage errors, is a
                // returned result.
                val operation = input as MmsOperation
                val identity = operation.identity
                // Identity problems are reported before any record field is checked.
                val violation = MmsOperations.validateIdentity(identity)
                if (violation != null) return StartRejected(InvalidIdentity(violation))

                // A new operation must be PREPARED and at revision 0. Only when both hold does
                // OperationValidator.validate run, and a non-null result from it is reported the
                // same way.
                val invalid = when {
                    operation.state != IncomingMmsState.PREPARED ->
                        InvalidRecord("state", "new operations must be PREPARED")
                    operation.revision != 0L ->
                        InvalidRecord("revision", "new operations must start at zero")
                    else -> OperationValidator.validate(operation)
                }
                if (invalid != null) {
                    return StartRejected(InvalidOperation(invalid.field, invalid.message))
                }

                val engine = holder as MmsOperationEngine
                val clock = engine.clock
                // A normal prune at the current time runs before loading, so the loaded records
                // reflect that prune; a prune error stops the start.
                when (val pruned = engine.prune(clock(), false)) {
                    is PruneFailed -> return StartFailed(pruned.error)
                    is PruneDone -> Unit
                }
                var records = when (val loaded = engine.load()) {
                    is LoadFailed -> return StartFailed(loaded.error)
                    is Loaded -> loaded.records
                }
                val token = operation.token
                // A record with the same token is an idempotent retry only if its creation time,
                // expiry and identity also match; state and revision are not compared. Anything
                // else under that token is a TokenConflict.
                val sameToken = records.firstOrNull { it.token == token }
                if (sameToken != null) {
                    return if (sameToken.token == token &&
                        sameToken.createdAt == operation.createdAt &&
                        sameToken.expiresAt == operation.expiresAt &&
                        sameToken.identity == identity
                    ) {
                        AlreadyStarted(sameToken)
                    } else {
                        StartRejected(TokenConflict(sameToken, operation))
                    }
                }
                // A different token for the same identity, with the same creation and expiry
                // times, returns the existing record, so the caller gets the stored token, not the
                // new one.
                val sameIdentity = records.firstOrNull { it.identity == identity }
                if (sameIdentity != null) {
                    return if (sameIdentity.createdAt == operation.createdAt &&
                        sameIdentity.expiresAt == operation.expiresAt
                    ) {
                        AlreadyStarted(sameIdentity)
                    } else {
                        StartRejected(IdentityConflict(sameIdentity, operation))
                    }
                }
                // At most 256 operations are kept; a full store is pruned forcibly once before giving up.
                if (records.size >= 256) {
                    // The duplicate checks run before the capacity check, so a retried start is
                    // still recognised when the store is full. With 256 records, the forced prune
                    // runs and the list is reloaded; if 256 or more remain, CapacityReached is
                    // returned.
                    when (val forced = engine.prune(clock(), true)) {
                        is PruneFailed -> return StartFailed(forced.error)
                        is PruneDone -> Unit
                    }
                    records = when (val reloaded = engine.load()) {
                        is LoadFailed -> return StartFailed(reloaded.error)
                        is Loaded -> reloaded.records
                    }
                }
                if (records.size >= 256) return StartRejected(CapacityReached)
                // The record is written under its token key with a synchronous commit; a false
                // result gives StartFailed naming the START step.
                if (engine.preferences.edit()
                        .putString(MmsOperationEngine.recordKey(token), MmsOperations.encode(operation))
                        .commit()
                ) {
                    Started(operation)
                } else {
                    StartFailed(StorageFailed(StoreStep.START))
                }
            }
            6 -> {
                // Finds the one operation with the given identity. Zero matches gives NotFound,
                // and more than one is treated as a storage failure at FIND_IDENTITY rather than
                // picking one of them.
                val step = StoreStep.FIND_IDENTITY
                val engine = input as MmsOperationEngine
                val identity = holder as MmsOperationIdentity
                when (val loaded = engine.load()) {
                    is LoadFailed -> LookupFailed(loaded.error)
                    is Loaded -> {
                        val matches = loaded.records.filter { it.identity == identity }
                        when (matches.size) {
                            0 -> NotFound
                            1 -> Found(matches.single())
                            else -> LookupFailed(StorageFailed(step))
                        }
                    }
                }
            }
            7 -> {
                val engine = input as MmsOperationEngine
                val token = holder as String
                // Removes an operation only once it is COMPLETE. Any other state comes back as
                // NotComplete carrying the current state, and nothing is removed.
                when (val lookup = engine.find(token)) {
                    is Found -> {
                        val state = lookup.operation.state
                        if (state != IncomingMmsState.COMPLETE) {
                            NotComplete(state)
                        } else if (engine.preferences.edit().remove(MmsOperationEngine.recordKey(token)).commit()) {
                            Removed
                        } else {
                            RemoveFailed(StorageFailed(StoreStep.REMOVE_COMPLETE))
                        }
                    }
                    NotFound -> NothingToRemove
                    is LookupFailed -> RemoveFailed(lookup.error)
                }
            }
            8 -> {
                // Registers a new SMS dispatch record in the journal kept in SharedPreferences,
                // after validity, token, context and capacity checks.
                val record = input as DispatchRecord
                val valid = DispatchRecords.isValid(record)
                val token = record.token
                // An invalid record is reported as TokenUnavailable with its own token, before the
                // journal is loaded.
                if (!valid) return DispatchFailed(TokenUnavailable(token))
                val journal = holder as SmsProvider
                when (val loaded = journal.load()) {
                    is JournalLoadFailed -> DispatchFailed(loaded.error)
                    is JournalLoaded -> {
                        // A token already held in the registry is refused even when no journal
                        // record uses it.
                        if (journal.registry.isTaken(token)) return DispatchFailed(TokenUnavailable(token))
                        val records = loaded.records
                        // A record for the same contextId is a repeat only if its token, owner,
                        // destination hash and public subscription ID all match; otherwise the
                        // existing record is returned as a conflict.
                        val sameContext = records.firstOrNull { it.contextId == record.contextId }
                        if (sameContext != null) {
                            return if (sameContext.token == token &&
                                sameContext.contextId == record.contextId &&
                                sameContext.owner == record.owner &&
                                sameContext.destinationHash == record.destinationHash &&
                                sameContext.publicSubscriptionId == record.publicSubscriptionId
                            ) {
                                AlreadyDispatched(sameContext)
                            } else {
                                DispatchConflict(sameContext)
                            }
                        }
                        val sameToken = records.firstOrNull { it.token == token }
                        // Here the token belongs to a different context, because a record for the
                        // same context was handled above.
                        if (sameToken != null) return DispatchConflict(sameToken)
                        // A new record is written only when loading produced no notices and no
                        // journal corruption notice is stored; otherwise the branch ends in
                        // DispatchFailed with a null token.
                        if (loaded.notices.isEmpty()) {
                            val preferences = journal.preferences
                            if (!preferences.contains("journal_corruption_notice")) {
                                // With 64 or more records not yet COMPLETE, the journal is full no
                                // matter what pruning could free.
                                val unfinished = records.count { it.state != DispatchState.COMPLETE }
                                if (unfinished < 64) {
                                    // Drop old entries so that at most 95 remain before the new one is added.
                                    val pruneCount = (records.size - 95).coerceAtLeast(0)
                                    // Only COMPLETE records are removal candidates, taken in
                                    // ascending contextId order. For example, 100 records with 10
                                    // complete give a pruneCount of 5: five are removed, 95 remain
                                    // and the write goes ahead. With only 3 complete, 97 would
                                    // remain, so the check below fails and JournalFull is
                                    // returned.
                                    val pruned = records.asSequence()
                                        .filter { it.state == DispatchState.COMPLETE }
                                        .sortedBy { it.contextId }
                                        .take(pruneCount)
                                        .toList()
                                    if (records.size - pruned.size < 96) {
                                        // The removals and the new record go into one editor and
                                        // one synchronous commit, so pruning is applied only
                                        // together with the new entry.
                                        val editor = preferences.edit()
                                        for (old in pruned) {
                                            editor.remove(SmsProvider.recordKey(old.token))
                                        }
                                        if (editor.putString(
                                                SmsProvider.recordKey(token),
                                                DispatchRecords.encode(record),
                                            ).commit()
                                        ) {
                                            return DispatchStarted(record)
                                        }
                                        return DispatchFailed(JournalStorageFailure(JournalStep.START))
                                    }
                                }
                                return JournalFull
                            }
                        }
                        DispatchFailed(TokenUnavailable(null))
                    }
                }
            }
            9 -> {
                val journal = input as SmsProvider
                val token = holder as String
                when (val lookup = journal.find(token)) {
                    // Removes a journal record only when it is COMPLETE. Missing records and
                    // lookup failures are passed back without any write.
                    DispatchMissing -> NoDispatchToRemove
                    is DispatchLookupFailed -> DispatchRemoveFailed(lookup.error)
                    is DispatchFound -> {
                        val state = lookup.record.state
                        if (state != DispatchState.COMPLETE) {
                            DispatchNotComplete(state)
                        } else if (
                            journal.preferences.edit().remove(SmsProvider.recordKey(token)).commit()
                        ) {
                            DispatchRemoved
                        } else {
                            DispatchRemoveFailed(JournalStorageFailure(JournalStep.REMOVE))
                        }
                    }
                }
            }
            10 -> {
                val identity = input as CallbackIdentity
                // Only outgoing-message callbacks owned by SEND can match a dispatch, so any other
                // identity returns DispatchMissing without loading the journal.
                if (identity.operation != CallbackOperation.OUTGOING_MESSAGE || identity.owner != CallbackOwner.SEND) {
                    DispatchMissing
                } else {
                    when (val loaded = (holder as SmsProvider).load()) {
                        is JournalLoadFailed -> DispatchLookupFailed(loaded.error)
                        is JournalLoaded -> {
                            // Only a single pending record for the callback token counts as a match.
                            var match: DispatchRecord? = null
                            var duplicate = false
                            for (pending in loaded.records) {
                                // A record counts only if its callback token equals the identity
                                // token and MessageHandler.isSubmissionPending accepts it. A null
                                // callback token fails the != true test and is skipped.
                                if (pending.callbackToken?.equals(identity.token) != true ||
                                    !MessageHandler.isSubmissionPending(pending)
                                ) {
                                    continue
                                }
                                // The first hit sets match and the flag, and a second hit clears
                                // match and stops the loop. For example, two pending records with
                                // token T give DispatchMissing, while exactly one gives
                                // DispatchFound.
                                if (duplicate) {
                                    match = null
                                    break
                                }
                                duplicate = true
                                match = pending
                            }
                            match?.let { DispatchFound(it) } ?: DispatchMissing
                        }
                    }
                }
            }
            11 -> {
                // Turns the headers of a send-confirmation PDU into a SendConf. It throws
                // SendConfException for a missing or malformed Transaction-ID, a malformed
                // Message-ID or an unsupported version.
                val pdu = holder as BodylessPdu
                val headers = pdu.headers
                // 152: X-Mms-Transaction-ID
                val transactionValue = headers.bytes(152)
                    ?: throw SendConfException("Transaction-ID is missing")
                // validateText returns a reason when the value is not acceptable and null when it
                // is; that reason goes into the exception message.
                SendConfParser.validateText(transactionValue)?.let { reason ->
                    throw SendConfException("Transaction-ID is malformed: $reason")
                }
                val transactionId = MmsTransactionId(transactionValue)
                // 139: Message-ID
                val messageId = headers.bytes(139)?.let {
                    try {
                        MmsMessageId(it)
                    } catch (error: IllegalArgumentException) {
                        throw SendConfException(error.message ?: "Message-ID is malformed", error)
                    }
                }
                // An IllegalArgumentException from reading the status or version, or from SendConf
                // itself, is wrapped as SendConfException with the cause kept. Version values from
                // 16 to 31 pass the takeIf; anything else, or a missing value, throws.
                try {
                    // 146: X-Mms-Response-Status, 141: X-Mms-MMS-Version (major version 1 only)
                    SendConf(
                        status = headers.integer(146),
                        version = headers.integer(141).takeIf { it in 16 until 32 }
                            ?: throw SendConfException("MMS-Version is missing or unsupported"),
                        messageId = messageId,
                        transactionId = transactionId,
                    )
                } catch (error: IllegalArgumentException) {
                    throw SendConfException(
                        error.message ?: "Send.conf contains a malformed field",
                        error,
                    )
                }
            }
            // This branch returns the ID of the notification it posted.
            12 -> postIncomingNotification()
            13 -> {
                // Removes one request from the shared set e1.i.c while holding the lock e1.i.b.
                val request = input as D1.f_2
                val connectivityManager = holder as ConnectivityManager
                synchronized(e1.i.b) {
                    val requests = e1.i.c
                    requests.remove(request)
                    // When the last request is gone, the shared callback e1.i.a is unregistered
                    // and e1.i.f, e1.i.d and e1.i.e are reset, all under the same lock. Code
                    // holding that lock therefore sees either the registered state or the fully
                    // reset one.
                    if (requests.isEmpty()) {
                        a1.z_2.d().a(e1.n_2.a, "NetworkRequestConstraintController unregister shared callback")
                        connectivityManager.unregisterNetworkCallback(e1.i.a)
                        e1.i.f = null
                        e1.i.d = null
                        e1.i.e = false
                    }
                }
                Unit
            }
            14 -> {
                val controller = input as f1.c_2
                val listener = holder as f1.a_2
                val tracker = controller.a
                synchronized(tracker.c) {
                    // The receiver is unregistered only when this call actually removed the
                    // listener and left the set empty, so removing an absent listener never
                    // unregisters a second time.
                    if (tracker.d.remove(listener) && tracker.d.isEmpty()) {
                        a1.z_2.d().a(g1.d_2.a, "${tracker.javaClass.simpleName}: unregistering receiver")
                        tracker.b.unregisterReceiver(tracker.f)
                    }
                }
                Unit
            }
            15 -> {
                val workManager = input as b1.t_2
                val database = workManager.c
                val id = holder as UUID
                // The call on workManager.c runs before b1.i.b, which receives the b, c and e
                // fields of workManager; the branch returns Unit.
                database.o(D1.d_2(E.k_2(23, workManager, id), 4))
                b1.i.b(workManager.b, workManager.c, workManager.e)
                Unit
            }
            else -> V2.g_2.L(Pair(input as p1.a_2, holder as kotlin.jvm.internal.e_2))
        }
    }
}
