/*
 * Stores a text draft as provider rows: one header in the drafts box, part rows in sequence (SMIL,
 * text, then attachments) and addr rows. The addr rows are a FROM placeholder and one TO per
 * recipient. insertDraft writes the header, then the parts and addresses under its id, and deletes
 * everything written if any step throws. It then rereads the draft through loadDraftById, so
 * callers get what the provider actually stored. Both loads share queryHeader, and deleteDraft
 * removes the children before the header.
 */
package app.mms2

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.Telephony

/** The MMS provider's rows of this app's text drafts: read, insert and remove a thread's draft. */
interface MmsTextDraftStore {
    /** The thread's newest draft in the drafts box, or null when it has none. */
    fun loadDraft(threadId: Long): StoredMmsTextDraft?

    /** The draft row [messageId] (in the drafts box), or null when it is gone. */
    fun loadDraftById(messageId: Long): StoredMmsTextDraft?

    /**
     * Writes a draft under [transaction] for [addressing]'s thread: header, the SMIL, text and
     * attachment parts of [content] (none for an empty draft) and the addresses.
     */
    fun insertDraft(
        addressing: PreparedMmsTextDraftTarget,
        content: PreparedMmsTextDraft?,
        updatedAtMillis: Long,
        transaction: MmsTransactionId,
        creator: String,
    ): StoredMmsTextDraft

    /** Removes the draft row [messageId] with its parts and addresses; the count of header rows removed. */
    fun deleteDraft(messageId: Long): Int
}

/** [MmsTextDraftStore] over the Telephony provider (content://mms). */
class AndroidMmsTextDraftStore(private val resolver: ContentResolver) : MmsTextDraftStore {
    /**
     * Sorting by DATE DESC, then _ID DESC, makes the newest draft win; two drafts of the same
     * second go to the higher id.
     */
    override fun loadDraft(threadId: Long): StoredMmsTextDraft? =
        queryHeader("${Telephony.Mms.THREAD_ID} = ?", arrayOf(threadId.toString()))

    override fun loadDraftById(messageId: Long): StoredMmsTextDraft? =
        queryHeader("${Telephony.Mms._ID} = ?", arrayOf(messageId.toString()))

    /**
     * Only the first matching header row is read. Its values are kept untyped and cast back by
     * position: 0 is the id, 1 the thread, 2 the transaction id (empty when null) and 3 the date
     * in seconds.
     */
    private fun queryHeader(selection: String, args: Array<String>): StoredMmsTextDraft? {
        val header = resolver.query(
            Telephony.Mms.CONTENT_URI,
            arrayOf(Telephony.Mms._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.TRANSACTION_ID, Telephony.Mms.DATE),
            "$selection AND ${Telephony.Mms.MESSAGE_BOX} = ${Telephony.Mms.MESSAGE_BOX_DRAFTS}",
            args,
            "${Telephony.Mms.DATE} DESC, ${Telephony.Mms._ID} DESC",
        )?.use { c ->
            if (!c.moveToFirst()) null else arrayOf(c.getLong(0), c.getLong(1), c.getString(2).orEmpty(), c.getLong(3))
        } ?: return null
        val messageId = header[0] as Long
        val text = StringBuilder()
        val attachments = ArrayList<DraftAttachment>()
        // Parts are walked in SEQ order, so the SMIL part (inserted at -1) comes first and is
        // skipped, and every text/plain part is appended, in order, to one string.
        resolver.query(
            partsUri(messageId),
            arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT),
            null,
            null,
            "${Telephony.Mms.Part.SEQ} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                when (val type = c.getString(1).orEmpty()) {
                    SMIL -> Unit
                    TEXT -> text.append(c.getString(2).orEmpty())
                    else -> {
                        // Any other content type is taken as an attachment read whole from its
                        // part URI; a part whose stream cannot be opened is skipped instead of
                        // failing the load.
                        val data = resolver.openInputStream(Uri.parse("content://mms/part/${c.getLong(0)}"))
                            ?.use { it.readBytes() } ?: continue
                        attachments += DraftAttachment(type, data)
                    }
                }
            }
        }
        val recipients = ArrayList<String>()
        resolver.query(
            addrUri(messageId),
            arrayOf(Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.TYPE),
            null,
            null,
            "${Telephony.Mms.Addr._ID} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Only TO rows become recipients; the FROM placeholder, other types and a null
                // address are left out.
                if (c.getInt(1) == TO) c.getString(0)?.let(recipients::add)
            }
        }
        // The stored date is in seconds, so 1_234 becomes 1_234_000 ms; the transaction id and the
        // message id together make the revision.
        return StoredMmsTextDraft(
            TextDraftRevision(header[2] as String, messageId),
            header[1] as Long,
            recipients,
            text.toString(),
            (header[3] as Long) * 1_000L,
            attachments,
        )
    }

    override fun insertDraft(
        addressing: PreparedMmsTextDraftTarget,
        content: PreparedMmsTextDraft?,
        updatedAtMillis: Long,
        transaction: MmsTransactionId,
        creator: String,
    ): StoredMmsTextDraft {
        val header = ContentValues().apply {
            put(Telephony.Mms.THREAD_ID, addressing.expectedThreadId)
            // Milliseconds are cut to whole seconds: 1_999 ms is stored as 1, so the reread
            // draft's time can be up to 999 ms before updatedAtMillis.
            put(Telephony.Mms.DATE, updatedAtMillis / 1_000L)
            put(Telephony.Mms.MESSAGE_BOX, Telephony.Mms.MESSAGE_BOX_DRAFTS)
            put(Telephony.Mms.MESSAGE_TYPE, M_SEND_REQ)
            put(Telephony.Mms.MMS_VERSION, MMS_VERSION_1_2)
            put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related")
            put(Telephony.Mms.READ, 1)
            put(Telephony.Mms.SEEN, 1)
            put(Telephony.Mms.TRANSACTION_ID, transaction.wireValue)
            put(Telephony.Mms.CREATOR, creator)
            // The size column is set only for a draft with content; an empty draft leaves it
            // unset.
            content?.let { put(Telephony.Mms.MESSAGE_SIZE, it.messageSizeBytes) }
        }
        // The last segment of the URI the insert returns is the new header's id, which every part
        // and address row below is written under.
        val messageUri = resolver.insert(Telephony.Mms.Draft.CONTENT_URI, header)
            ?: throw TransactionException(ProviderRejectedError("insert MMS text draft header"))
        val messageId = ContentUris.parseId(messageUri)
        try {
            if (content != null) {
                // SMIL gets seq -1 and text seq 0, so attachments take 1, 2, … in list order and
                // the SMIL part sorts first when reloaded.
                insertPart(messageId, -1, SMIL, "smil", "<smil>", "smil.xml", content.smil)
                insertPart(messageId, 0, TEXT, "text-0", "<text-0>", "text-0.txt", content.text)
                content.attachments.forEachIndexed { index, attachment ->
                    val name = DraftValidation.attachmentFileName(index, attachment.contentType)
                    val uri = insertPart(
                        messageId, index + 1, attachment.contentType, name,
                        DraftValidation.attachmentContentId(index), name, null,
                    )
                    // An attachment part is inserted without text, and its bytes are then written
                    // through the URI the insert returned; a null stream counts as a rejection.
                    resolver.openOutputStream(uri)?.use { it.write(attachment.getData()) }
                        ?: throw TransactionException(ProviderRejectedError("write MMS text draft attachment"))
                }
            }
            // The sender is written as the insert-address token, not as a real number.
            insertAddress(messageId, INSERT_ADDRESS_TOKEN, FROM)
            addressing.recipients.forEach { insertAddress(messageId, it, TO) }
        } catch (e: Exception) {
            // A draft is written whole or not at all.
            deleteDraft(messageId)
            // The first exception is rethrown after the cleanup; if deleteDraft itself throws,
            // that exception takes its place.
            throw e
        }
        // Rereading returns what the provider holds, such as the date in seconds; if the row is
        // not found among the drafts, checkNotNull throws IllegalStateException.
        return checkNotNull(loadDraftById(messageId)) { "Written MMS text draft vanished" }
    }

    private fun insertPart(
        messageId: Long,
        seq: Int,
        contentType: String,
        name: String,
        contentId: String,
        location: String,
        text: String?,
    ): Uri = resolver.insert(
        partsUri(messageId),
        ContentValues().apply {
            put(Telephony.Mms.Part.MSG_ID, messageId)
            put(Telephony.Mms.Part.SEQ, seq)
            put(Telephony.Mms.Part.CONTENT_TYPE, contentType)
            put(Telephony.Mms.Part.NAME, name)
            put(Telephony.Mms.Part.CONTENT_ID, contentId)
            put(Telephony.Mms.Part.CONTENT_LOCATION, location)
            if (text != null) {
                put(Telephony.Mms.Part.CHARSET, UTF_8_MIB)
                put(Telephony.Mms.Part.TEXT, text)
            }
        },
    ) ?: throw TransactionException(ProviderRejectedError("insert MMS text draft part"))

    private fun insertAddress(messageId: Long, address: String, type: Int) {
        resolver.insert(
            addrUri(messageId),
            ContentValues().apply {
                put(Telephony.Mms.Addr.MSG_ID, messageId)
                put(Telephony.Mms.Addr.ADDRESS, address)
                put(Telephony.Mms.Addr.TYPE, type)
                put(Telephony.Mms.Addr.CHARSET, UTF_8_MIB)
            },
        ) ?: throw TransactionException(ProviderRejectedError("insert MMS text draft address"))
    }

    /**
     * Parts and addresses are removed before the header so no child row outlives it. Only the
     * header delete is counted, so 0 means no header row with that id was removed.
     */
    override fun deleteDraft(messageId: Long): Int {
        resolver.delete(partsUri(messageId), null, null)
        resolver.delete(addrUri(messageId), null, null)
        return resolver.delete(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId), null, null)
    }

    private fun partsUri(messageId: Long): Uri =
        Telephony.Mms.CONTENT_URI.buildUpon().appendPath(messageId.toString()).appendPath("part").build()

    private fun addrUri(messageId: Long): Uri =
        Telephony.Mms.CONTENT_URI.buildUpon().appendPath(messageId.toString()).appendPath("addr").build()

    private companion object {
        const val SMIL = "application/smil"
        const val TEXT = "text/plain"
        const val INSERT_ADDRESS_TOKEN = "insert-address-token"

        /** PduHeaders: FROM and TO address types, m-send-req, MMS 1.2; MIBenum of UTF-8. */
        const val FROM = 137
        const val TO = 151
        const val M_SEND_REQ = 128
        const val MMS_VERSION_1_2 = 18
        const val UTF_8_MIB = 106
    }
}
