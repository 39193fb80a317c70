/*
 * A StageRevision carrying the expected revision for a retry reset, exposed unchanged through
 * revision().
 */
package app.draft;

public final class ResetForRetry implements StageRevision {
    public final long expectedRevision;

    public ResetForRetry(long expectedRevision) {
        this.expectedRevision = expectedRevision;
    }

    @Override
    public final long revision() {
        return this.expectedRevision;
    }

    /**
     * Two instances are equal exactly when their expectedRevision values match; hashCode follows
     * Long.hashCode of that value.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ResetForRetry)) return false;
        return this.expectedRevision == ((ResetForRetry) other).expectedRevision;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.expectedRevision);
    }

    @Override
    public final String toString() {
        return "ResetForRetry(expectedRevision=" + this.expectedRevision + ")";
    }
}
