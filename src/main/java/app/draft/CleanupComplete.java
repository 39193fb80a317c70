/*
 * Immutable value carrying one expected revision through ExpectedRevisionSource. Equality, hash
 * and printed text depend only on that long, so two instances with the same revision are
 * interchangeable.
 */
package app.draft;

public final class CleanupComplete implements ExpectedRevisionSource {

    public final long expectedRevision;

    public CleanupComplete(long expectedRevision) {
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
        // Only another CleanupComplete can be equal; a different revision-carrying type holding
        // the same number is not.
        if (!(o instanceof CleanupComplete)) {
            return false;
        }
        CleanupComplete other = (CleanupComplete) o;
        return expectedRevision == other.expectedRevision;
    }

    @Override
    public final int hashCode() {
        // The two halves are XORed: a revision of 4294967296 (2^32) has low half 0 and high half
        // 1, so it hashes to 1.
        return Long.hashCode(expectedRevision);
    }

    @Override
    public final String toString() {
        return "CleanupComplete(expectedRevision=" + expectedRevision + ")";
    }
}
