/*
 * A LimitViolation for text that is too long, recording the actual byte count and the allowed
 * maximum.
 */
package app.draft;

public final class TextLimitExceeded implements LimitViolation {
    public final int actualBytes;
    public final int maximumBytes;

    /**
     * Neither value is checked, so actualBytes need not exceed maximumBytes.
     */
    public TextLimitExceeded(int actualBytes, int maximumBytes) {
        this.actualBytes = actualBytes;
        this.maximumBytes = maximumBytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof TextLimitExceeded)) return false;
        TextLimitExceeded other = (TextLimitExceeded) obj;
        return this.actualBytes == other.actualBytes && this.maximumBytes == other.maximumBytes;
    }

    @Override
    public final int hashCode() {
        // With actualBytes 10 and maximumBytes 8 the hash is 10*31+8 = 318.
        int result = Integer.hashCode(this.actualBytes);
        result = result * 31 + Integer.hashCode(this.maximumBytes);
        return result;
    }

    @Override
    public final String toString() {
        return "TextLimitExceeded(actualBytes=" + this.actualBytes + ", maximumBytes=" + this.maximumBytes + ")";
    }
}
