/*
 * Immutable value carrying one expected revision through ExpectedRevisionSource. Equality, hash
 * and printed text all come from that single long.
 */
package app.draft;

public final class ProviderFinalized implements ExpectedRevisionSource {

    public final long expectedRevision;

    public ProviderFinalized(long expectedRevision) {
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
        // The instanceof test keeps this from equalling any other ExpectedRevisionSource type with
        // the same revision.
        if (!(o instanceof ProviderFinalized)) {
            return false;
        }
        ProviderFinalized other = (ProviderFinalized) o;
        return expectedRevision == other.expectedRevision;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the upper and lower 32 bits, so a revision of -1 hashes to 0 and a
        // revision of 12 hashes to 12.
        return Long.hashCode(expectedRevision);
    }

    @Override
    public final String toString() {
        return "ProviderFinalized(expectedRevision=" + expectedRevision + ")";
    }
}
