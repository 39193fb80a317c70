package app.messaging3;

/**
 * Failed state for one message id; equality and hash depend only on messageId.
 */
public final class FailedState implements DraftState2 {

    public final int messageId;

    public FailedState(int messageId) {
        this.messageId = messageId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof FailedState)) return false;
            FailedState that = (FailedState) obj;
            if (messageId != that.messageId) return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(messageId);
    }

    @Override
    public final String toString() {
        return "Failed(messageId=" + messageId + ")";
    }
}
