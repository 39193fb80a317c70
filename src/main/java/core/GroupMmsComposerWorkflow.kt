package core

import staging.draftImagePart
import B1.MessageCoordinator
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.Telephony
import app.conversation.ConversationListBinding
import app.draft.CompositionFailure
import app.draft.DraftUnavailableFailure
import app.draft.ExistingResult
import app.messaging3.GroupMmsPromotionAttempt
import app.mms2.DraftInvalidInput
import app.mms3.EncodeFailure
import app.mms3.EncodedBytes
import app.mms3.MmsPart
import app.mms3.MmsSendRequest
import app.mms3.MmsTransactionId
import mms.staging.CallbackOperation
import mms.staging.CallbackOwner
import mms.staging.MmsOutgoingCallbackCorrelation
import mms.staging.MmsStagingStore
import mms.staging.MmsTransportCallbackIdentity
import mms.staging.SimSubscription
import mmsdispatch.DispatchedOutcome
import mmsdispatch.DispatchedRecord
import registration.CallbackRegistrar
import app.draft.DispatchState
import app.draft.Operation
import app.draft.RecoveryStore
import app.draft.SuccessState
import app.messaging3.Editable2
import app.messaging3.OperationOwned
import app.mms2.CanonicalAddressRow
import app.mms2.CanonicalPart
import app.mms2.DraftAttachment
import app.mms2.DraftErrorReason
import app.mms2.MmsDraftMessage
import app.mms2.MmsTextDraftRepository
import app.mms2.RecipientMismatchError
import app.mms2.SendFailure
import app.mms2.TextDraftRevision
import app.mms2.ThreadRecipients
import java.util.UUID
import lease.DraftLoaded
import lease.GroupImageDraft
import messaging.EditableDraft
import mms.ProviderSuccess
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import recipients.ComposeCompleted
import recipients.ComposeOutcome
import recipients.ComposeRejected
import recipients.InvalidRecipients
import recipients.RecipientValidation

/**
 * The group MMS composer's view of a thread: who owns its draft (an outgoing operation in the
 * journal, or the composer) and the MMS text draft stored for it in the Telephony provider.
 * [host] is what the workflow reports to: the screen hands in its callback (an ActivityHost).
 */
class GroupMmsComposerWorkflow(
    val drafts: MmsTextDraftRepository,
    val coordinator: MessageCoordinator,
    private val journal: Ref.ObjectRef<RecoveryStore>,
    val host: Any,
) {
    /**
     * The thread as the composer finds it: owned by an operation that is still being sent
     * ([OperationOwned]), or editable ([EditableDraft]) with its stored draft and the operations of
     * earlier drafts that stopped short of completion.
     */
    suspend fun fetchThreadState(thread: ThreadRecipients): Any {
        val operations = operationsOf(thread.threadId)
        operations.firstOrNull { it.state in OWNING_STATES }?.let { return OperationOwned(it) }
        return EditableDraft(loadStoredDraft(thread.threadId), operations)
    }

    /**
     * Who owns the thread's draft: an operation between promotion and dispatch ([OperationOwned]),
     * or the composer ([Editable2]); operations waiting for a retry, a finalization or a cleanup come
     * along as recent operations, to be handed to recovery.
     */
    suspend fun loadOwnership(thread: ThreadRecipients): Any {
        val operations = operationsOf(thread.threadId)
        operations.firstOrNull { it.state in OWNING_STATES }?.let { return OperationOwned(it) }
        return Editable2(loadStoredDraft(thread.threadId), operations)
    }

    /** The thread's draft with its recipients and its image part (the first part that is not text). */
    suspend fun loadDraft(thread: ThreadRecipients): Any {
        val draft = loadStoredDraft(thread.threadId) ?: return DraftLoaded(null)
        val resolver = drafts.contentResolver
        val image = withContext(Dispatchers.IO) { imagePartOf(resolver, draft.draftRef.messageId) }
        return DraftLoaded(
            GroupImageDraft(
                draft.addresses.map { it.rawAddress },
                image?.first,
                image?.second,
            ),
        )
    }

    /**
     * Stores [body] and [attachments] as the thread's MMS draft in place of the one it had. A thread
     * whose draft an operation owns refuses the write (PROMOTION_STATE_CONFLICT).
     */
    suspend fun saveDraft(
        thread: ThreadRecipients,
        body: String,
        nowMillis: Long,
        attachments: List<DraftAttachment>,
    ): Any {
        val owner = operationsOf(thread.threadId).firstOrNull { it.state in OWNING_STATES }
        if (owner != null) {
            return SendFailure(
                RecipientMismatchError(
                    thread.threadId,
                    owner.messageId,
                    DraftErrorReason.PROMOTION_STATE_CONFLICT,
                    "The thread's draft belongs to an outgoing operation",
                ),
            )
        }
        withContext(Dispatchers.IO) { writeDraft(drafts.contentResolver, thread, body, nowMillis, attachments) }
        return ProviderSuccess(loadStoredDraft(thread.threadId))
    }

    /**
     * Checks the recipients before the draft is staged for sending; a thread whose draft an
     * operation owns is not staged again (the owner is the failure).
     */
    suspend fun stageDraft(
        thread: ThreadRecipients,
        body: String,
        nowMillis: Long,
        attachments: List<DraftAttachment>,
    ): ComposeOutcome {
        val recipients = RecipientValidation.validate(thread)
        if (recipients is InvalidRecipients) return ComposeRejected(recipients.reason)
        val owner = operationsOf(thread.threadId).firstOrNull { it.state in OWNING_STATES }
        return ComposeCompleted(owner)
    }

    /**
     * The thread's MMS reservations before a direct send: an operation that owns the draft
     * ([ReservationOwned]), else the operations recovery still has to settle: one ([Staged]) or
     * several ([ReservedOperations], empty when nothing is reserved).
     */
    suspend fun reconcileReservations(thread: ThreadRecipients): ReservationOutcome {
        val operations = operationsOf(thread.threadId)
        operations.firstOrNull { it.state in OWNING_STATES }?.let { return ReservationOwned(it) }
        return operations.singleOrNull()?.let(::Staged) ?: ReservedOperations(operations)
    }

    /**
     * Sends [text] and [attachments] to the thread's recipients as one MMS on subscription [mode]:
     * the thread's draft becomes the outbox row, its M-Send.req is staged and handed to the
     * platform under a new journal operation. A thread whose draft an operation owns is not sent
     * again (the owner is the result); a draft that can't be written or a message that can't be
     * encoded stops the send.
     */
    suspend fun sendGroup(
        recipients: ThreadRecipients,
        text: String,
        attachments: List<DraftAttachment?>,
        mode: Int,
        sendTimestamp: Long,
    ): GroupMmsPromotionAttempt {
        val parts = attachments.filterNotNull()
        operationsOf(recipients.threadId).firstOrNull { it.state in OWNING_STATES }
            ?.let { return GroupMmsPromotionAttempt(ExistingResult(it), null) }
        val draft = when (val saved = saveDraft(recipients, text, sendTimestamp, parts)) {
            is SendFailure -> return GroupMmsPromotionAttempt(DraftUnavailableFailure(saved.reason), null)
            else -> (saved as ProviderSuccess<*>).value as MmsDraftMessage?
        } ?: return GroupMmsPromotionAttempt(
            DraftUnavailableFailure(DraftInvalidInput("draft", "The draft was not stored")),
            null,
        )
        val key = UUID.randomUUID().toString().replace("-", "")
        val transactionId = "jm-$key"
        val mmsParts = ArrayList<Any?>()
        if (text.isNotEmpty()) {
            mmsParts += MmsPart("text/plain", text.toByteArray(Charsets.UTF_8), "text_0.txt", 106, "text_0.txt", "text0")
        }
        parts.forEachIndexed { index, part ->
            val name = app.mms2.DraftValidation.attachmentFileName(index, part.contentType)
            mmsParts += MmsPart(part.contentType, part.getData(), name, null, name, app.mms2.DraftValidation.attachmentContentId(index))
        }
        val request = MmsSendRequest(
            transactionId,
            ConversationListBinding(recipients.recipients, emptyList(), emptyList(), emptyList(), emptyList(), emptyList()),
            null,
            mmsParts,
            null,
        )
        val pdu = when (val encoded = coordinator.pdu.composeSendRequest(request)) {
            is EncodedBytes -> encoded.bytes
            else -> return GroupMmsPromotionAttempt(CompositionFailure((encoded as EncodeFailure).reason), draft)
        }
        val context = coordinator.sender.context
        val messageId = draft.draftRef.messageId
        val dispatched = withContext(Dispatchers.IO) {
            // The draft row becomes the outgoing message under the send's transaction id.
            drafts.contentResolver.update(
                ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId),
                ContentValues().apply {
                    put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_OUTBOX)
                    put(Telephony.Mms.TRANSACTION_ID, transactionId)
                    put(Telephony.Mms.SUBSCRIPTION_ID, mode)
                    put(Telephony.Mms.DATE, sendTimestamp / 1000L)
                },
                null,
                null,
            )
            val token = MmsStagingStore(context).stageSendPdu(pdu, SimSubscription(mode, coroutineContext))
            val operation = Operation(
                key, messageId, recipients.threadId, mode, transactionId,
                DispatchState.CALLBACK_REGISTERED, null, 1, System.currentTimeMillis(), sendTimestamp, null, null,
            )
            journal.element.start(operation)
            CallbackRegistrar(context).dispatch(
                MmsTransportCallbackIdentity(CallbackOwner.OUTGOING_MESSAGE, token, CallbackOperation.OUTGOING_MESSAGE),
                operation,
                MmsOutgoingCallbackCorrelation(key, messageId, mode, MmsTransactionId(transactionId.toByteArray())),
            )
        }
        val outcome = if (dispatched.state == DispatchState.DISPATCHED) {
            DispatchedOutcome(DispatchedRecord(null), dispatched)
        } else {
            ExistingResult(dispatched)
        }
        return GroupMmsPromotionAttempt(outcome, draft)
    }

    /** Journal operations of [threadId] that have not completed, oldest first. */
    fun operationsOf(threadId: Long): List<Operation> {
        val state = journal.element.loadState() as? SuccessState ?: return emptyList()
        return state.operations.filterIsInstance<Operation>()
            .filter { it.threadId == threadId && it.state != DispatchState.COMPLETE }
            .sortedBy { it.createdAtMillis }
    }

    private suspend fun loadStoredDraft(threadId: Long): MmsDraftMessage? = withContext(Dispatchers.IO) {
        val resolver = drafts.contentResolver
        val header = resolver.query(
            Telephony.Mms.Draft.CONTENT_URI,
            arrayOf(Telephony.Mms._ID, Telephony.Mms.TRANSACTION_ID, Telephony.Mms.DATE),
            "${Telephony.Mms.THREAD_ID} = ?",
            arrayOf(threadId.toString()),
            "${Telephony.Mms.DATE} DESC",
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            Triple(cursor.getLong(0), cursor.getString(1).orEmpty(), cursor.getLong(2))
        } ?: return@withContext null
        val (messageId, transactionId, dateSeconds) = header
        val parts = partsOf(resolver, messageId)
        val text = parts.filter { it.contentType == "text/plain" }.joinToString("") { it.body }
        MmsDraftMessage(
            TextDraftRevision(transactionId, messageId),
            threadId,
            addressesOf(resolver, messageId),
            text,
            dateSeconds,
            ArrayList(parts.filter { it.contentType != "text/plain" && it.contentType != "application/smil" }),
        )
    }

    private fun partsOf(resolver: ContentResolver, messageId: Long): List<CanonicalPart> =
        resolver.query(
            Telephony.Mms.CONTENT_URI.buildUpon().appendPath(messageId.toString()).appendPath("part").build(),
            arrayOf(
                Telephony.Mms.Part.CONTENT_TYPE,
                Telephony.Mms.Part.NAME,
                Telephony.Mms.Part.CONTENT_ID,
                Telephony.Mms.Part.CONTENT_LOCATION,
                Telephony.Mms.Part.TEXT,
            ),
            null,
            null,
            "${Telephony.Mms.Part.SEQ} ASC",
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        CanonicalPart(
                            cursor.getString(0).orEmpty(),
                            cursor.getString(1).orEmpty(),
                            cursor.getString(2).orEmpty(),
                            cursor.getString(3).orEmpty(),
                            cursor.getString(4).orEmpty(),
                        ),
                    )
                }
            }
        }.orEmpty()

    private fun addressesOf(resolver: ContentResolver, messageId: Long): ArrayList<CanonicalAddressRow> =
        resolver.query(
            Telephony.Mms.CONTENT_URI.buildUpon().appendPath(messageId.toString()).appendPath("addr").build(),
            arrayOf(Telephony.Mms.Addr._ID, Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.TYPE),
            null,
            null,
            null,
        )?.use { cursor ->
            ArrayList<CanonicalAddressRow>().apply {
                while (cursor.moveToNext()) {
                    // The sender row of a draft is the insert-address-token.
                    if (cursor.getInt(2) == FROM) continue
                    val raw = cursor.getString(1) ?: continue
                    add(CanonicalAddressRow(cursor.getLong(0), raw, RecipientValidation.normalize(raw)))
                }
            }
        } ?: ArrayList()

    /**
     * Replaces the thread's MMS drafts with one holding [body] and [attachments], addressed to the
     * thread's recipients; with neither, the drafts are only deleted.
     */
    private fun writeDraft(
        resolver: ContentResolver,
        thread: ThreadRecipients,
        body: String,
        nowMillis: Long,
        attachments: List<DraftAttachment>,
    ) {
        resolver.delete(Telephony.Mms.Draft.CONTENT_URI, "${Telephony.Mms.THREAD_ID} = ?", arrayOf(thread.threadId.toString()))
        if (body.isEmpty() && attachments.isEmpty()) return
        val header = ContentValues().apply {
            put(Telephony.Mms.THREAD_ID, thread.threadId)
            put(Telephony.Mms.DATE, nowMillis / 1000L)
            put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_DRAFTS)
            put(Telephony.Mms.READ, 1)
            put(Telephony.Mms.SEEN, 1)
            put(Telephony.Mms.MESSAGE_TYPE, 128) // m-send-req
            put(Telephony.Mms.TRANSACTION_ID, "jmd-" + UUID.randomUUID().toString().replace("-", ""))
        }
        val messageUri = resolver.insert(Telephony.Mms.Draft.CONTENT_URI, header) ?: return
        val messageId = ContentUris.parseId(messageUri)
        val partsUri = Telephony.Mms.CONTENT_URI.buildUpon().appendPath(messageId.toString()).appendPath("part").build()
        var seq = 0
        if (body.isNotEmpty()) {
            resolver.insert(
                partsUri,
                ContentValues().apply {
                    put(Telephony.Mms.Part.SEQ, seq++)
                    put(Telephony.Mms.Part.CONTENT_TYPE, "text/plain")
                    put(Telephony.Mms.Part.CHARSET, 106) // UTF-8
                    put(Telephony.Mms.Part.CONTENT_LOCATION, "text_0.txt")
                    put(Telephony.Mms.Part.TEXT, body)
                },
            )
        }
        attachments.forEachIndexed { index, attachment ->
            val partUri = resolver.insert(
                partsUri,
                ContentValues().apply {
                    put(Telephony.Mms.Part.SEQ, seq++)
                    put(Telephony.Mms.Part.CONTENT_TYPE, attachment.contentType)
                    put(Telephony.Mms.Part.CONTENT_ID, app.mms2.DraftValidation.attachmentContentId(index))
                    put(Telephony.Mms.Part.CONTENT_LOCATION, app.mms2.DraftValidation.attachmentFileName(index, attachment.contentType))
                },
            ) ?: return@forEachIndexed
            resolver.openOutputStream(partUri)?.use { it.write(attachment.getData()) }
        }
        val addrUri = Telephony.Mms.CONTENT_URI.buildUpon().appendPath(messageId.toString()).appendPath("addr").build()
        resolver.insert(
            addrUri,
            ContentValues().apply {
                put(Telephony.Mms.Addr.ADDRESS, "insert-address-token")
                put(Telephony.Mms.Addr.TYPE, FROM)
                put(Telephony.Mms.Addr.CHARSET, 106)
            },
        )
        thread.recipients.forEach { recipient ->
            resolver.insert(
                addrUri,
                ContentValues().apply {
                    put(Telephony.Mms.Addr.ADDRESS, recipient)
                    put(Telephony.Mms.Addr.TYPE, TO)
                    put(Telephony.Mms.Addr.CHARSET, 106)
                },
            )
        }
    }

    /** The draft's first part that is neither text nor layout, with its content location. */
    private fun imagePartOf(resolver: ContentResolver, messageId: Long): Pair<DraftAttachment, String?>? {
        val part = resolver.draftImagePart(messageId) ?: return null
        val data = resolver.openInputStream(Uri.parse("content://mms/part/${part.first}"))?.use { it.readBytes() } ?: return null
        return DraftAttachment(part.second, data) to part.third
    }

    private companion object {
        /** Between promotion and the platform's answer, the operation owns the thread's draft. */
        val OWNING_STATES = setOf(
            DispatchState.PROMOTION_PENDING,
            DispatchState.OUTBOX_READY,
            DispatchState.PDU_STAGED,
            DispatchState.CALLBACK_REGISTERED,
            DispatchState.DISPATCHING,
            DispatchState.DISPATCHED,
        )

        /** PduHeaders.FROM and PduHeaders.TO, the address types of an MMS. */
        const val FROM = 137
        const val TO = 151
    }
}

/** What [GroupMmsComposerWorkflow.reconcileReservations] found for a thread. */
sealed interface ReservationOutcome

/** The thread's one reserved operation, which recovery still has to settle. */
data class Staged(val reservation: Operation) : ReservationOutcome

/** An operation owns the thread's draft (between promotion and dispatch): direct sends are blocked. */
data class ReservationOwned(val operation: Operation) : ReservationOutcome

/** Reserved MMS operations of a thread that recovery still has to settle. */
data class ReservedOperations(val reservations: List<Operation>) : ReservationOutcome
