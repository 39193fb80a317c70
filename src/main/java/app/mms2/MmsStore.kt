package app.mms2

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import app.mms.data.NoPermission
import app.mms.data.NotFound
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import storage.DatabaseResult

/** The MMS messages of the Telephony provider: content://mms with each message's part and addr rows. */
internal class MmsStore(context: Context) {
    private val appContext: Context = context.applicationContext
    val contentResolver: ContentResolver = appContext.contentResolver

    /** Throws SecurityException, as the provider would, while the app may not read messages. */
    fun ensureReadable() {
        if (appContext.checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("Reading MMS needs ${Manifest.permission.READ_SMS}")
        }
    }

    /** The header of exactly this message: null when no row has its id; two rows are an unexpected provider result. */
    fun queryExactHeader(messageId: Long): MmsMessageHeaderSnapshot? {
        ensureReadable()
        val cursor = contentResolver.query(
            Telephony.Mms.CONTENT_URI,
            MmsCursorHelper.HEADER_PROJECTION,
            "_id = ?",
            arrayOf(messageId.toString()),
            "_id ASC LIMIT 2",
        ) ?: MmsCursorHelper.fail(NullCursorFailure)
        return cursor.use {
            val mapper = CursorMapper(cursor)
            val rows = ArrayList<MmsMessageHeaderSnapshot>()
            while (cursor.moveToNext()) {
                rows.add(mapper.header(cursor, messageId))
            }
            MmsCursorHelper.requireSingle(rows, "query exact MMS header")
        }
    }

    /** The message with its addresses and parts, or null when no row has this id. */
    suspend fun loadMessage(messageId: Long): MessageRecord? = withContext(Dispatchers.IO) {
        val uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId)
        contentResolver.query(uri, null, null, null, null)?.use { row ->
            if (!row.moveToFirst()) return@use null
            val threadId = row.longOrNull(Telephony.Mms.THREAD_ID)
            MessageRecord(
                messageId = messageId,
                // The provider keeps MMS dates in seconds.
                timestampMillis = (row.longOrNull(Telephony.Mms.DATE) ?: 0L) * 1000L,
                text = row.stringOrNull(Telephony.Mms.SUBJECT),
                sizeBytes = row.longOrNull(Telephony.Mms.MESSAGE_SIZE) ?: 0L,
                subId = row.longOrNull(Telephony.Mms.SUBSCRIPTION_ID)?.takeIf { it >= 0L },
                priority = row.longOrNull(Telephony.Mms.PRIORITY)?.toInt(),
                read = row.longOrNull(Telephony.Mms.READ) == 1L,
                status = DownloadNotificationState.of(
                    row.longOrNull(Telephony.Mms.MESSAGE_TYPE)?.toInt() ?: 0,
                    row.longOrNull(Telephony.Mms.MESSAGE_BOX)?.toInt() ?: 0,
                ),
                threadIdentity = KnownThread(threadId ?: 0L),
                addresses = loadAddresses(messageId).addresses,
                parts = loadParts(messageId),
                displayIssues = emptyList(),
            )
        }
    }

    /** [loadMessage] as a store result: a missing row is NotFound, a refused read NoPermission. */
    suspend fun queryMessage(messageId: Long): SyncResult =
        try {
            loadMessage(messageId)?.let(::SyncSuccess) ?: FailureResult2(NotFound(messageId))
        } catch (e: SecurityException) {
            FailureResult2(NoPermission)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            FailureResult2(UnexpectedOperationFailure("query MMS message", e))
        }

    /** The message's addr rows; a row without a known role or an address is an issue and leaves the set incomplete. */
    fun loadAddresses(messageId: Long): DisplayAddressSnapshot {
        val issues = ArrayList<DisplayIssue>()
        val addresses = contentResolver.query(Uri.parse("content://mms/$messageId/addr"), null, null, null, null)?.use { row ->
            buildList {
                while (row.moveToNext()) {
                    val type = row.longOrNull(Telephony.Mms.Addr.TYPE)?.toInt()
                    val role = AddressHeaderField.entries.firstOrNull { it.headerValue == type }
                    val raw = row.stringOrNull(Telephony.Mms.Addr.ADDRESS)
                    if (role == null || raw == null) {
                        issues += MmsProviderRowIssue(messageId, if (role == null) Telephony.Mms.Addr.TYPE else Telephony.Mms.Addr.ADDRESS, "unreadable address row")
                        continue
                    }
                    // The insert-address token stands for an address the MMSC fills in.
                    val token = raw == "insert-address-token"
                    add(
                        MmsAddress(
                            id = row.longOrNull(Telephony.Mms.Addr._ID) ?: 0L,
                            role = role,
                            address = raw.takeUnless { token },
                            rawAddress = raw,
                            charsetMibEnum = row.longOrNull(Telephony.Mms.Addr.CHARSET)?.toInt()?.takeIf { it != 0 },
                            unresolvedReason = if (!token) null else if (role == AddressHeaderField.FROM) AddressErrorKind.INSERT_ADDRESS_TOKEN else AddressErrorKind.RECIPIENT_INSERT_ADDRESS_TOKEN,
                            addressType = null,
                        ),
                    )
                }
            }
        }
        if (addresses == null) issues += MmsProviderRowIssue(messageId, "addr", "no address cursor")
        return DisplayAddressSnapshot(addresses.orEmpty(), issues, addresses != null && issues.isEmpty())
    }

    private fun loadParts(messageId: Long): List<MmsPartMetadata> =
        contentResolver.query(Uri.parse("content://mms/$messageId/part"), null, null, null, null)?.use { row ->
            buildList {
                while (row.moveToNext()) {
                    val partId = row.longOrNull(Telephony.Mms.Part._ID) ?: continue
                    val text = row.stringOrNull(Telephony.Mms.Part.TEXT)
                    add(
                        MmsPartMetadata(
                            id = partId,
                            messageId = messageId,
                            sequence = row.longOrNull(Telephony.Mms.Part.SEQ)?.toInt() ?: 0,
                            contentType = row.stringOrNull(Telephony.Mms.Part.CONTENT_TYPE).orEmpty(),
                            charsetMibEnum = row.longOrNull(Telephony.Mms.Part.CHARSET)?.toInt(),
                            name = row.stringOrNull(Telephony.Mms.Part.NAME),
                            filename = row.stringOrNull(Telephony.Mms.Part.FILENAME),
                            contentId = row.stringOrNull(Telephony.Mms.Part.CONTENT_ID),
                            contentLocation = row.stringOrNull(Telephony.Mms.Part.CONTENT_LOCATION),
                            // Text parts keep their text in the row; others are read from the part URI.
                            data = if (text != null) InlineText(text, false) else ProviderBinary(Uri.parse("content://mms/part/$partId")),
                        ),
                    )
                }
            }
        }.orEmpty()

    /** Marks the message read and seen. */
    suspend fun markRead(messageId: Long): DatabaseResult = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            put(Telephony.Mms.READ, 1)
            put(Telephony.Mms.SEEN, 1)
        }
        val count = contentResolver.update(ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId), values, null, null)
        if (count == 1) DatabaseResult.Success(count) else DatabaseResult.Failure(IllegalStateException("MMS message $messageId was not updated"))
    }

    /** Runs [block]; a failure it throws is logged under [label] and returned. */
    suspend fun runLogged(label: String, block: suspend () -> DatabaseResult): DatabaseResult =
        try {
            block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: Exception) {
            Log.w("MmsStore", "Could not $label", e)
            DatabaseResult.Failure(e)
        }

    /** Runs a thread read on the IO dispatcher; what it throws becomes the store's failure result. */
    suspend fun runQuery(operation: String, loader: SuspendCandidateLoader): SyncResult =
        withContext(Dispatchers.IO) {
            try {
                SyncSuccess(loader.load())
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                FailureResult2(UnexpectedOperationFailure(operation, e))
            }
        }

    /**
     * The newest headers of one thread; [selectionArgs] are the thread id, the box left out and the
     * three message types read. A header row without an id is an issue of the page.
     */
    fun queryThreadPage(selectionArgs: Array<String>): MmsThreadPage {
        val issues = ArrayList<DisplayIssue>()
        val headers = ArrayList<MmsMessageHeaderSnapshot>()
        var rows = 0
        contentResolver.query(
            Telephony.Mms.CONTENT_URI,
            null,
            "thread_id = ? AND msg_box != ? AND m_type IN (?, ?, ?)",
            selectionArgs,
            // One row past the page tells that older messages were left out.
            "date DESC, _id DESC LIMIT ${THREAD_PAGE_SIZE + 1}",
        )?.use { row ->
            val mapper = CursorMapper(row)
            while (row.moveToNext() && rows < THREAD_PAGE_SIZE) {
                rows++
                val messageId = row.longOrNull(Telephony.Mms._ID)
                if (messageId == null || messageId <= 0L) {
                    issues += MmsProviderRowIssue(null, Telephony.Mms._ID, "missing message id")
                    continue
                }
                try {
                    headers += mapper.header(row, messageId)
                } catch (failure: InvalidDraftException) {
                    val malformed = failure.reason as? MmsMalformedProviderRow ?: throw failure
                    issues += malformed.copy(messageId = messageId).toTextItem()
                }
            }
            return MmsThreadPage(headers, issues, !row.moveToPosition(THREAD_PAGE_SIZE))
        }
        throw InvalidDraftException(MmsMalformedProviderRow(null, "pdu", "no cursor for the thread"))
    }

    /** A received message needs exactly one sender; a sent one at least one recipient. */
    fun validateAddresses(header: MmsMessageHeaderSnapshot, addresses: List<MmsAddress>) {
        val senders = addresses.count { it.role == AddressHeaderField.FROM }
        val outgoing = header.messageType == 0x80
        val valid = if (outgoing) addresses.any { it.role != AddressHeaderField.FROM } else senders == 1
        if (!valid) {
            throw InvalidDraftException(
                MmsMalformedProviderRow(header.messageId, "addr", if (outgoing) "no recipient" else "not one sender"),
            )
        }
    }

    /** Each message's subscription, for the messages whose addresses were all read. */
    fun buildSubscriptionMap(
        headers: List<MmsMessageHeaderSnapshot>,
        addresses: Map<Long, List<MmsAddress>>,
    ): Map<Long, Long?> =
        headers.filter { it.messageId in addresses }.associate { it.messageId to it.subscriptionId?.toLong() }

    /** The message of [header] with its addresses and parts; text parts kept in a file are read through [bodyBuffer]. */
    fun loadMessageWithParts(
        header: MmsMessageHeaderSnapshot,
        displayAddresses: DisplayAddressSnapshot,
        subscriptionMap: Map<Long, Long?>,
        bodyBuffer: BodyBuffer,
    ): MessageRecord {
        val parts = loadParts(header.messageId).map { part ->
            if (part.data is ProviderBinary && part.contentType.equals("text/plain", ignoreCase = true)) {
                val text = contentResolver.openInputStream(part.data.contentUri)?.reader()?.use { bodyBuffer.read(it, MAX_BODY_CHARS) }
                if (text != null) part.copy(data = text) else part
            } else {
                part
            }
        }
        return MessageRecord(
            messageId = header.messageId,
            timestampMillis = header.timestampMillis ?: 0L,
            text = header.subject,
            sizeBytes = header.sizeBytes,
            subId = subscriptionMap[header.messageId],
            priority = header.priority,
            read = header.read,
            status = DownloadNotificationState.of(header.messageType, header.messageBox),
            threadIdentity = KnownThread(header.threadId ?: 0L),
            addresses = displayAddresses.addresses,
            parts = parts,
            displayIssues = displayAddresses.issues,
        )
    }

    companion object {
        /** Held across a whole thread read, so its queries never interleave with another's. */
        val log = Mutex()

        private const val THREAD_PAGE_SIZE = 100
        private const val MAX_BODY_CHARS = 2048
    }

    private fun Cursor.longOrNull(column: String): Long? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getLong)

    private fun Cursor.stringOrNull(column: String): String? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getString)
}
