/*
 * Converts the cached conversation list to and from UTF-8 JSON text, as extension functions on
 * MessagingUtils. The write function turns each conversation into one object with a nested
 * recipients array, then writes the whole text in a single call. The read function parses the
 * whole stream and rebuilds the conversations in array order. Both functions must use exactly the
 * same key names. Reading uses getters that throw JSONException on a missing key or a wrong type,
 * except for the nullable fields, which go through the private helpers at the end.
 */
package app.messages

import app.conversation.Conversation
import app.conversation.ConversationRecipient
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject

// The conversation list ConversationListCache2 keeps on disk between starts: a JSON array, one
// object per thread, newest first as the cache holds them.

fun MessagingUtils.readConversationList(input: InputStream): List<Conversation> {
    // The whole stream is read into memory; it is not closed here, so the caller still owns it.
    val rows = JSONArray(input.readBytes().toString(Charsets.UTF_8))
    // Array order is kept, so the newest-first order written by writeConversationList survives a
    // round trip; the input "[]" gives an empty list.
    return List(rows.length()) { index ->
        val row = rows.getJSONObject(index)
        // A row without this key throws; an empty array gives a conversation with no recipients.
        val recipients = row.getJSONArray("recipients")
        Conversation(
            threadId = row.getLong("threadId"),
            recipients = List(recipients.length()) { r ->
                val recipient = recipients.getJSONObject(r)
                ConversationRecipient(
                    canonicalRecipientId = recipient.getLong("canonicalRecipientId"),
                    address = recipient.getString("address"),
                    contactId = recipient.optLongOrNull("contactId"),
                    displayName = recipient.optStringOrNull("displayName"),
                    photoUri = recipient.optStringOrNull("photoUri"),
                )
            },
            snippet = row.getString("snippet"),
            snippetSourceTruncated = row.getBoolean("snippetSourceTruncated"),
            timestampMillis = row.getLong("timestampMillis"),
            messageCount = row.getInt("messageCount"),
            isRead = row.getBoolean("isRead"),
            hasDraft = row.getBoolean("hasDraft"),
            hasFailedMessage = row.getBoolean("hasFailedMessage"),
            category = row.optStringOrNull("category"),
            isMms = row.getBoolean("isMms"),
        )
    }
}

fun MessagingUtils.writeConversationList(output: OutputStream, conversations: List<Conversation>) {
    val rows = JSONArray()
    for (conversation in conversations) {
        val recipients = JSONArray()
        for (recipient in conversation.recipients) {
            // A null contactId, displayName or photoUri is written as JSON null rather than a
            // Kotlin null, because org.json's put with null removes the key.
            recipients.put(
                JSONObject()
                    .put("canonicalRecipientId", recipient.canonicalRecipientId)
                    .put("address", recipient.address)
                    .put("contactId", recipient.contactId ?: JSONObject.NULL)
                    .put("displayName", recipient.displayName ?: JSONObject.NULL)
                    .put("photoUri", recipient.photoUri ?: JSONObject.NULL),
            )
        }
        // Each key here must match a key that readConversationList reads back.
        rows.put(
            JSONObject()
                .put("threadId", conversation.threadId)
                .put("recipients", recipients)
                .put("snippet", conversation.snippet)
                .put("snippetSourceTruncated", conversation.snippetSourceTruncated)
                .put("timestampMillis", conversation.timestampMillis)
                .put("messageCount", conversation.messageCount)
                .put("isRead", conversation.isRead)
                .put("hasDraft", conversation.hasDraft)
                .put("hasFailedMessage", conversation.hasFailedMessage)
                .put("category", conversation.category ?: JSONObject.NULL)
                .put("isMms", conversation.isMms),
        )
    }
    // The text goes out in a single write; the stream is neither flushed nor closed here.
    output.write(rows.toString().toByteArray(Charsets.UTF_8))
}

/**
 * isNull is true both for a JSON null and for a missing key, so an absent "category" and
 * "category": null both read back as null.
 */
private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else getString(name)

private fun JSONObject.optLongOrNull(name: String): Long? = if (isNull(name)) null else getLong(name)
