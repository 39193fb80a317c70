/*
 * Validated pairing of a thread id with its recipient list, compared and hashed by both fields.
 */
package app.conversation;

import java.util.ArrayList;

public final class ConversationThreadContext {
    public final long threadId;
    public final ArrayList<ConversationRecipient> recipients;

    public ConversationThreadContext(long threadId, ArrayList<ConversationRecipient> recipients) {
        this.threadId = threadId;
        this.recipients = recipients;
        // A failed check throws before the constructor returns, so no instance is created: a
        // threadId of 0 or -3 is rejected, 1 is accepted.
        if (threadId <= 0) {
            throw new IllegalArgumentException("threadId must be positive");
        }
        // recipients must also be non-null; isEmpty on null throws NullPointerException, not this
        // IllegalArgumentException.
        if (recipients.isEmpty()) {
            throw new IllegalArgumentException("A conversation must have recipients");
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ConversationThreadContext) {
                ConversationThreadContext threadContext = (ConversationThreadContext) obj;
                // ArrayList.equals is order-sensitive, so the same recipients in another order
                // make a different context.
                if (this.threadId == threadContext.threadId && recipients.equals(threadContext.recipients)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Equals 31*hash(threadId) + recipients.hashCode(), matching the two fields equals checks.
        return recipients.hashCode() + (Long.hashCode(this.threadId) * 31);
    }

    @Override
    public final String toString() {
        return "ConversationThreadContext(threadId=" + this.threadId + ", recipients=" + recipients + ")";
    }
}
