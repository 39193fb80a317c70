/*
 * Identifies a timeline message by its source and a positive provider id. The constructor rejects
 * ids of zero or below, and equality needs both fields to match.
 */
package app.messaging3;

public final class TimelineMessageId {
    public final Transport source;
    public final long providerId;

    public TimelineMessageId(Transport source, long providerId) {
        this.source = source;
        this.providerId = providerId;
        // The check runs after the fields are set, but a failing id still throws, so no instance
        // escapes. For example, providerId 0 throws IllegalArgumentException.
        if (providerId <= 0)
            throw new IllegalArgumentException("providerId must be positive");
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimelineMessageId)) {
            return false;
        }
        var timelineMessageId = (TimelineMessageId) o;
        // Sources are compared by identity, not with equals.
        if (this.source != timelineMessageId.source) {
            return false;
        }
        return this.providerId == timelineMessageId.providerId;
    }

    public int hashCode() {
        // The hash is 31 times the source hash plus the id hash. For id 3 the second term is 3.
        return Long.hashCode(this.providerId) + (this.source.hashCode() * 31);
    }

    public String toString() {
        return "TimelineMessageId(source=" + this.source + ", providerId=" + this.providerId + ")";
    }
}
