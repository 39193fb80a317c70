/*
 * Immutable value row for one conversation thread: id, recipient ids, snippet, timestamp, message
 * count and read and failure flags. equals, hashCode and toString all cover the same eight fields,
 * so rows with equal field values are equal and hash alike.
 */
package app.conversation;

import java.util.List;

public final class ConversationProviderRow {
    public final long threadId;
    /**
     * Equality uses the list's own equals.
     */
    public final List<Long> canonicalRecipientIds;
    public final String snippet;
    public final boolean snippetSourceTruncated;
    public final long timestampMillis;
    public final int messageCount;
    public final boolean isRead;
    public final boolean hasFailedMessage;

    public ConversationProviderRow(long threadId, List<Long> canonicalRecipientIds, String snippet, boolean snippetSourceTruncated, long timestampMillis, int messageCount, boolean isRead, boolean hasFailedMessage) {
        this.threadId = threadId;
        this.canonicalRecipientIds = canonicalRecipientIds;
        this.snippet = snippet;
        this.snippetSourceTruncated = snippetSourceTruncated;
        this.timestampMillis = timestampMillis;
        this.messageCount = messageCount;
        this.isRead = isRead;
        this.hasFailedMessage = hasFailedMessage;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ConversationProviderRow) {
                ConversationProviderRow conversationProviderRow = (ConversationProviderRow) obj;
                // Primitive fields compare with ==, while snippet and the recipient list use
                // equals, so both must be non-null on this row or a NullPointerException is
                // thrown.
                if (this.threadId == conversationProviderRow.threadId && canonicalRecipientIds.equals(conversationProviderRow.canonicalRecipientIds) && snippet.equals(conversationProviderRow.snippet) && snippetSourceTruncated == conversationProviderRow.snippetSourceTruncated && timestampMillis == conversationProviderRow.timestampMillis && messageCount == conversationProviderRow.messageCount && isRead == conversationProviderRow.isRead && hasFailedMessage == conversationProviderRow.hasFailedMessage) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // 31-multiplier hash over the fields in declaration order: ((((((id*31 + recipients)*31 +
        // snippet)*31 + truncated)*31 + timestamp)*31 + count)*31 + read)*31 + failed, wrapping on
        // int overflow.
        int hash = Long.hashCode(this.threadId) * 31;
        // Boolean.hashCode yields 1231 for true and 1237 for false, so flipping either flag
        // changes the hash.
        int withSnippet = (Boolean.hashCode(snippetSourceTruncated) + (snippet.hashCode() + (canonicalRecipientIds.hashCode() + hash) * 31) * 31) * 31;
        int withTimestamp = (Long.hashCode(this.timestampMillis) + withSnippet) * 31;
        int withRead = (Boolean.hashCode(isRead) + (messageCount + withTimestamp) * 31) * 31;
        return Boolean.hashCode(hasFailedMessage) + withRead;
    }

    @Override
    public final String toString() {
        // Produces text like ConversationProviderRow(threadId=5, canonicalRecipientIds=[1, 2],
        // snippet=hi, ...), with the snippet unquoted.
        StringBuilder builder = new StringBuilder("ConversationProviderRow(threadId=");
        builder.append(threadId);
        builder.append(", canonicalRecipientIds=");
        builder.append(canonicalRecipientIds);
        builder.append(", snippet=");
        builder.append(snippet);
        builder.append(", snippetSourceTruncated=");
        builder.append(snippetSourceTruncated);
        builder.append(", timestampMillis=");
        builder.append(timestampMillis);
        builder.append(", messageCount=");
        builder.append(messageCount);
        builder.append(", isRead=");
        builder.append(isRead);
        builder.append(", hasFailedMessage=");
        builder.append(hasFailedMessage);
        builder.append(")");
        return builder.toString();
    }
}
