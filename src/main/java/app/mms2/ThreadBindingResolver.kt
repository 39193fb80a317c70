/*
 * Finds or creates the telephony thread for a recipient set and reads back the canonical
 * recipients bound to it. findOrCreateThread gets the thread ID from the platform and queries the
 * simple threads view for that one row. readProviderThread then decodes the raw hex of the
 * recipient_ids column into positive canonical address IDs and maps them to addresses in their
 * stored order.
 */
package app.mms2

import android.content.Context
import android.database.Cursor
import app.conversation.CanonicalAddressProvider
import android.net.Uri
import android.provider.Telephony

/**
 * Resolves and validates the single canonical recipient set for an MMS thread.
 */
internal class ThreadBindingResolver(context: Context) {
    private val context = context.applicationContext
    private val resolver = this.context.contentResolver

    fun findOrCreateThread(recipients: Set<String>): CanonicalThreadBinding {
        val threadId = Telephony.Threads.getOrCreateThreadId(this.context, recipients)
        if (threadId <= 0) throw ProviderException("Provider returned a nonpositive thread ID")

        // LIMIT 2 fetches just enough rows for readProviderThread to detect a duplicate thread ID.
        resolver.query(
            simpleThreadsUri,
            threadProjection,
            "${Telephony.Threads._ID} = ?",
            arrayOf(threadId.toString()),
            "${Telephony.Threads._ID} ASC LIMIT 2",
        )?.use { cursor ->
            return readProviderThread(cursor, threadId)
        } ?: throw ProviderException("Provider returned no thread cursor")
    }

    private fun readProviderThread(cursor: Cursor, threadId: Long): CanonicalThreadBinding {
        if (!cursor.moveToFirst()) throw ProviderException("Provider returned no row for thread $threadId")
        if (cursor.count > 1) throw ProviderException("Provider returned duplicate rows for thread $threadId")
        if (cursor.getLong(0) != threadId) throw ProviderException("Provider returned another thread")
        val hex = cursor.getString(1) ?: throw ProviderException("Thread $threadId has no recipient IDs")
        // Only a column stored as text is accepted, so a blob, integer or other storage type is
        // rejected before decoding.
        if (cursor.getString(2) != "text") throw ProviderException("Thread $threadId recipient IDs are not text")
        // The hex of at most 4097 bytes: one byte over the bound shows the column is too long.
        if (hex.length > 8192) throw ProviderException("Thread $threadId recipient IDs exceed the supported bound")
        // Each pair of hex digits becomes one byte, and the bytes are decoded as a string. For
        // example, 312032 gives the bytes 0x31 0x20 0x32, which is the text 1 2.
        val text = String(ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() })
        // Tokens are split on runs of whitespace, and any token that is not a positive long
        // throws, so 1 x or 0 fails.
        val ids = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.map {
            it.toLongOrNull()?.takeIf { id -> id > 0L } ?: throw ProviderException("Invalid canonical recipient ID")
        }
        // An empty list or a repeated ID, as in 5 5, is rejected.
        if (ids.isEmpty() || ids.toSet().size != ids.size) throw ProviderException("Thread $threadId has an invalid recipient set")
        val addresses = CanonicalAddressProvider(resolver).resolveAddresses(ids.toSet())
        // Addresses keep the stored ID order, and getValue throws if the lookup returned no
        // address for an ID.
        return CanonicalThreadBinding(threadId, ids.map { addresses.getValue(it) })
    }

    private companion object {
        val simpleThreadsUri: Uri =
            Telephony.Threads.CONTENT_URI.buildUpon()
                .appendQueryParameter("simple", "true")
                .build()

        // Recipient IDs are read back as raw hex together with their SQLite storage type.
        val threadProjection = arrayOf(
            Telephony.Threads._ID,
            "CASE WHEN recipient_ids IS NULL THEN NULL ELSE hex(substr(CAST(recipient_ids AS BLOB),1,4097)) END AS demo_exact_recipient_ids",
            "typeof(recipient_ids) AS demo_exact_recipient_ids_storage_type",
        )
    }
}
