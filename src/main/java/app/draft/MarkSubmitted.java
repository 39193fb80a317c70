/*
 * Immutable value carrying one expected revision through ExpectedRevisionSource. Equality, hash
 * and printed text are derived from that long alone.
 */
package app.draft;

public final class MarkSubmitted implements ExpectedRevisionSource {

    public final long expectedRevision;

    public MarkSubmitted(long expectedRevision) {
        this.expectedRevision = expectedRevision;
    }

    @Override
    public final long getExpectedRevision() {
        return expectedRevision;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only another MarkSubmitted can be equal, even when a different revision type holds the
        // same number.
        if (!(o instanceof MarkSubmitted)) {
            return false;
        }
        MarkSubmitted other = (MarkSubmitted) o;
        return expectedRevision == other.expectedRevision;
    }

    @Override
    public final int hashCode() {
        // The halves are XORed: 7 hashes to 7, but 4294967303 (2^32 + 7) hashes to 7 XOR 1 = 6.
        return Long.hashCode(expectedRevision);
    }

    @Override
    public final String toString() {
        return "MarkSubmitted(expectedRevision=" + expectedRevision + ")";
    }
}
