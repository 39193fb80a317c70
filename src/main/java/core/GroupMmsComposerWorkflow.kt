package core

import B1.MessageCoordinator
import android.content.ContentResolver
import android.provider.Telephony
import app.draft.DispatchState
import app.draft.Operation
import app.draft.RecoveryStore
import app.draft.SuccessState
import app.messaging3.Editable
import app.messaging3.OperationOwned
import app.mms2.CanonicalAddressRow
import app.mms2.CanonicalPart
import app.mms2.MmsDraftMessage
import app.mms2.MmsTextDraftRepository
import app.mms2.TextDraftRevision
import app.mms2.ThreadRecipients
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
     * The thread as the composer finds it: owned by an operation that is still being sent, or
     * editable with its stored draft.
     */
    suspend fun fetchThreadState(thread: ThreadRecipients): Any = loadOwnership(thread)

    /**
     * An operation between promotion and dispatch owns the thread's draft ([OperationOwned]).
     * Otherwise the draft is editable; operations that stopped short of completion (waiting for a
     * retry, a finalization or a cleanup) come along as recent operations, to be handed to recovery.
     */
    suspend fun loadOwnership(thread: ThreadRecipients): Any {
        val operations = operationsOf(thread.threadId)
        operations.firstOrNull { it.state in OWNING_STATES }?.let { return OperationOwned(it) }
        return Editable(loadStoredDraft(thread.threadId), operations)
    }

    /** The MMS text draft stored for the thread, or null when it has none. */
    suspend fun loadDraft(thread: ThreadRecipients): MmsDraftMessage? = loadStoredDraft(thread.threadId)

    /**
     * Checks the recipients before the draft is staged for sending. A thread whose draft an
     * operation owns is not staged again.
     */
    suspend fun stageDraft(
        thread: ThreadRecipients,
        body: String,
        nowMillis: Long,
        attachments: List<*>,
    ): ComposeOutcome {
        val recipients = RecipientValidation.validate(thread)
        if (recipients is InvalidRecipients) return ComposeRejected(recipients.reason)
        val owner = operationsOf(thread.threadId).firstOrNull { it.state in OWNING_STATES }
        return ComposeCompleted(owner)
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
                    // The sender row (PduHeaders.FROM, 137) of a draft is the insert-address-token.
                    if (cursor.getInt(2) == 137) continue
                    val raw = cursor.getString(1) ?: continue
                    add(CanonicalAddressRow(cursor.getLong(0), raw, RecipientValidation.normalize(raw)))
                }
            }
        } ?: ArrayList()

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
    }
}
