/*
 * Stores the contact metadata cache as versioned UTF-8 JSON, turns raw MMS addresses into a
 * normalized form, and cuts text for display. readContactMetadataCache expects the layout that
 * writeContactMetadataCache produces: a root object with version, epochDay and a contacts array
 * holding one object per record. parseAddress either cleans a bare phone number or checks the
 * address against a trailing "/TYPE=" suffix, and answers with Normalized or InvalidAddress.
 * truncateText applies the default display bound through boundDisplayText.
 */
package app.executors

import app.contacts.cache.ContactCacheSnapshot
import app.contacts.cache.ContactMetadataRecord
import app.conversation.ConversationRecipient
import app.mms.details.BoundedDisplayText
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream

/** The stored forms of the app's caches. */
object MessagingUtils {
    /**
     * The reader refuses any other value, so a change to the row layout needs a new number here.
     */
    private const val CONTACT_CACHE_VERSION = 1

    /** Reads a snapshot written by [writeContactMetadataCache]; throws on another version or a bad file. */
    fun readContactMetadataCache(input: InputStream): ContactCacheSnapshot {
        // The whole stream is read into memory before parsing, and this method does not close it.
        val root = JSONObject(input.readBytes().toString(Charsets.UTF_8))
        check(root.getInt("version") == CONTACT_CACHE_VERSION) { "Unknown contact metadata cache version" }
        val rows = root.getJSONArray("contacts")
        val contacts = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            // optString gives "" for a missing key, so the has() checks turn an absent field back
            // into null rather than an empty string.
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
            // Android's JSONObject.put drops the key when the value is null, so null fields are
            // left out of the row; the reader's has() checks depend on that.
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
        // One write with no flush or close; the caller owns the stream.
        output.write(root.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Normalizes one MMS address: a phone number keeps its digits (and one leading '+') without the
     * separators " -().", a "/TYPE=PLMN|IPV4|IPV6" suffix sets the address type.
     */
    internal fun parseAddress(raw: String): app.mms2.MessageViewHolder {
        val value = raw.trim()
        // lastIndexOf makes the final suffix the one that counts, and the 6 skipped characters are
        // the length of "/TYPE=".
        val typeAt = value.lastIndexOf("/TYPE=")
        if (typeAt < 0) {
            // A bare address is treated only as a phone number and gets no type, so "123-45"
            // becomes Normalized("12345", null).
            return normalizePhone(value)?.let { app.mms2.Normalized(it, null) }
                ?: app.mms2.InvalidAddress("Address is not a phone number")
        }
        // The type name must match exactly, so "plmn" is an unknown type.
        val type = app.mms3.AddressType2.entries.firstOrNull { it.name == value.substring(typeAt + 6) }
            ?: return app.mms2.InvalidAddress("Unknown address type")
        val address = value.substring(0, typeAt)
        val normalized = when (type) {
            app.mms3.AddressType2.PLMN -> normalizePhone(address)
            app.mms3.AddressType2.IPV4 -> address.takeIf { a ->
                a.split('.').let { p -> p.size == 4 && p.all { it.length in 1..3 && it.all(Char::isDigit) && it.toInt() <= 255 } }
            }
            // Only the character set is checked here: the address is lowercased, must contain a
            // colon, and may hold only hex digits and colons.
            app.mms3.AddressType2.IPV6 -> address.lowercase().takeIf { a ->
                a.contains(':') && a.all { it == ':' || it in '0'..'9' || it in 'a'..'f' }
            }
        } ?: return app.mms2.InvalidAddress("Address does not match its type")
        // The suffix is rebuilt from the enum name, so "1-2/TYPE=PLMN" comes out as
        // "12/TYPE=PLMN".
        return app.mms2.Normalized("$normalized/TYPE=${type.name}", type)
    }

    private fun normalizePhone(value: String): String? {
        // Empty input and input longer than 512 characters are rejected before scanning.
        if (value.isEmpty() || value.length > 512) return null
        val out = StringBuilder()
        for (c in value) {
            when {
                c in '0'..'9' -> out.append(c)
                // A '+' is kept only while nothing has been kept yet, so "(+1)" gives "+1", but
                // "1+2" is rejected.
                c == '+' && out.isEmpty() -> out.append(c)
                c == ' ' || c == '-' || c == '(' || c == ')' || c == '.' -> Unit
                else -> return null
            }
        }
        // Input made only of separators or a '+', such as "+" or "--", has no digit and yields
        // null.
        return out.toString().takeIf { it.any(Char::isDigit) }
    }

    /** Display text is cut to this many characters unless a caller names another bound. */
    private const val DISPLAY_TEXT_LIMIT = 240

    /** [text] cut to [maxCharacters], without a mark. */
    fun clipDisplayText(maxCharacters: Int, text: String): BoundedDisplayText =
        if (text.length <= maxCharacters) BoundedDisplayText(text, false)
        else BoundedDisplayText(text.take(maxCharacters), true)

    /** [text] cut to [maxCharacters], an ellipsis ending a cut text. */
    fun boundDisplayText(maxCharacters: Int, text: String): BoundedDisplayText =
        if (text.length <= maxCharacters) BoundedDisplayText(text, false)
        else BoundedDisplayText(text.take(maxCharacters - 1).trimEnd() + "\u2026", true)

    /**
     * A 300-character text becomes at most 239 kept characters, trimmed of trailing space, plus an
     * ellipsis.
     */
    fun truncateText(text: String): BoundedDisplayText = boundDisplayText(DISPLAY_TEXT_LIMIT, text)

    /** The recipients' names (their addresses where a name is missing), comma separated. */
    fun joinRecipientNames(recipients: List<ConversationRecipient>): String =
        recipients.joinToString(", ") { it.displayName?.takeUnless(String::isBlank) ?: it.address }
}
