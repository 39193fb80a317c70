/*
 * Message state for a message id that has no entry. Two instances are equal when their ids match.
 */
package app.messaging3;

public final class MissingMessage implements MessageState {
    public final long messageId;

    public MissingMessage(long messageId) {
        this.messageId = messageId;
    }

    public boolean equals(Object o) {
        return this == o || ((o instanceof MissingMessage) && this.messageId == ((MissingMessage) o).messageId);
    }

    public int hashCode() {
        // Long.hashCode folds the two 32-bit halves with XOR, so id 5 hashes to 5.
        return Long.hashCode(this.messageId);
    }

    public String toString() {
        return "MissingMessage(messageId=" + this.messageId + ")";
    }
}
