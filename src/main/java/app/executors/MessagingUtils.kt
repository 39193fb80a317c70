package app.executors

import app.contacts.cache.ContactCacheSnapshot
import app.contacts.cache.ContactMetadataRecord
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream

/** The stored forms of the app's caches. */
object MessagingUtils {
    private const val CONTACT_CACHE_VERSION = 1

    /** Reads a snapshot written by [writeContactMetadataCache]; throws on another version or a bad file. */
    fun readContactMetadataCache(input: InputStream): ContactCacheSnapshot {
        val root = JSONObject(input.readBytes().toString(Charsets.UTF_8))
        check(root.getInt("version") == CONTACT_CACHE_VERSION) { "Unknown contact metadata cache version" }
        val rows = root.getJSONArray("contacts")
        val contacts = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            ContactMetadataRecord(
                row.getLong("phoneDataId"),
                row.getLong("contactId"),
                row.getString("lookupKey"),
                row.optString("displayName").takeIf { row.has("displayName") },
                row.getString("address"),
                row.optString("normalizedAddress").takeIf { row.has("normalizedAddress") },
                row.optString("photoUri").takeIf { row.has("photoUri") },
            )
        }
        return ContactCacheSnapshot(root.getLong("epochDay"), contacts)
    }

    fun writeContactMetadataCache(output: OutputStream, snapshot: ContactCacheSnapshot) {
        val rows = JSONArray()
        for (contact in snapshot.contacts) {
            rows.put(
                JSONObject()
                    .put("phoneDataId", contact.phoneDataId)
                    .put("contactId", contact.contactId)
                    .put("lookupKey", contact.lookupKey)
                    .put("displayName", contact.displayName)
                    .put("address", contact.address)
                    .put("normalizedAddress", contact.normalizedAddress)
                    .put("photoUri", contact.photoUri),
            )
        }
        val root = JSONObject().put("version", CONTACT_CACHE_VERSION).put("epochDay", snapshot.epochDay).put("contacts", rows)
        output.write(root.toString().toByteArray(Charsets.UTF_8))
    }
}
