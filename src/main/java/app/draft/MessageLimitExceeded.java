/*
 * Limit violation pairing a message's actual size in bytes, held as a long, with the int maximum
 * it was checked against. Both values decide equality and hash.
 */
package app.draft;

public final class MessageLimitExceeded implements LimitViolation {

    public final long actualBytes;
    public final int maximumBytes;

    /**
     * The constructor takes the maximum first and the actual size second, the reverse of the field
     * order and the printed text, so callers must not swap them.
     */
    public MessageLimitExceeded(int maximumBytes, long actualBytes) {
        this.actualBytes = actualBytes;
        this.maximumBytes = maximumBytes;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MessageLimitExceeded)) {
            return false;
        }
        MessageLimitExceeded other = (MessageLimitExceeded) o;
        if (actualBytes != other.actualBytes) {
            return false;
        }
        return maximumBytes == other.maximumBytes;
    }

    @Override
    public final int hashCode() {
        // The hash is actual*31 + maximum for values that fit in an int, so 1000 actual bytes
        // against a maximum of 600 hashes to 31600.
        int result = Long.hashCode(actualBytes) * 31;
        return Integer.hashCode(maximumBytes) + result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("MessageLimitExceeded(actualBytes=").append(actualBytes)
                .append(", maximumBytes=").append(maximumBytes).append(")").toString();
    }
}
