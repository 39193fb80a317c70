package app.mms2

import android.content.Context
import android.net.Uri
import android.provider.Telephony

/**
 * Resolves and validates the single canonical recipient set for an MMS thread.
 */
internal class ThreadBindingResolver(context: Context) {
    /**
     * The application context is kept so no shorter-lived context is held.
     */
    private val context = context.applicationContext
    private val resolver = this.context.contentResolver

    /**
     * Throws ProviderException on a nonpositive ID or a null cursor; use always closes the cursor.
     */
    fun findOrCreateThread(recipients: Set<String>): CanonicalThreadBinding {
        val threadId = Telephony.Threads.getOrCreateThreadId(this.context, recipients)
        if (threadId <= 0) throw ProviderException("Provider returned a nonpositive thread ID")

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

    /**
     * Recipient IDs are capped at 4097 bytes; typeof shows the stored SQLite type rather than a
     * coerced value.
     */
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
