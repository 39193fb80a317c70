package app.mms2

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.Telephony
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.DatabaseResult

/** The MMS messages of the Telephony provider: content://mms with each message's part and addr rows. */
internal class MmsStore(context: Context) {
    val contentResolver: ContentResolver = context.applicationContext.contentResolver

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
                addresses = loadAddresses(messageId),
                parts = loadParts(messageId),
                displayIssues = emptyList(),
            )
        }
    }

    private fun loadAddresses(messageId: Long): List<MmsAddress> =
        contentResolver.query(Uri.parse("content://mms/$messageId/addr"), null, null, null, null)?.use { row ->
            buildList {
                while (row.moveToNext()) {
                    val type = row.longOrNull(Telephony.Mms.Addr.TYPE)?.toInt()
                    val role = AddressHeaderField.entries.firstOrNull { it.headerValue == type } ?: continue
                    val raw = row.stringOrNull(Telephony.Mms.Addr.ADDRESS) ?: continue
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
        }.orEmpty()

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
        } catch (e: Exception) {
            Log.w("MmsStore", "Could not $label", e)
            DatabaseResult.Failure(e)
        }

    private fun Cursor.longOrNull(column: String): Long? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getLong)

    private fun Cursor.stringOrNull(column: String): String? =
        getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getString)
}
