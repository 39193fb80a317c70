/*
 * Immutable value carrying one expected revision, exposed through ExpectedRevisionSource. Its
 * equality, hash and printed text are all built from that long alone.
 */
package app.draft;

public final class ClaimDispatch implements ExpectedRevisionSource {

    public final long expectedRevision;

    public ClaimDispatch(long expectedRevision) {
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
        // The instanceof test stops a ClaimDispatch from equalling another ExpectedRevisionSource
        // type that holds the same revision.
        if (!(o instanceof ClaimDispatch)) {
            return false;
        }
        ClaimDispatch other = (ClaimDispatch) o;
        return expectedRevision == other.expectedRevision;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the two 32-bit halves, so a revision of 5 gives 5 and a revision of
        // -1 gives 0.
        return Long.hashCode(expectedRevision);
    }

    @Override
    public final String toString() {
        return "ClaimDispatch(expectedRevision=" + expectedRevision + ")";
    }
}
