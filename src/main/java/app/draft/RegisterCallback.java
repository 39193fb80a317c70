/*
 * A StageRevision that carries the revision a callback registration expects; revision() returns
 * that number.
 */
package app.draft;

public final class RegisterCallback implements StageRevision {
    public final long expectedRevision;

    public RegisterCallback(long expectedRevision) {
        this.expectedRevision = expectedRevision;
    }

    @Override
    public final long revision() {
        return this.expectedRevision;
    }

    /**
     * Equality and hashing depend only on expectedRevision, so two instances built with 7 are
     * equal and hash alike.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RegisterCallback)) return false;
        return this.expectedRevision == ((RegisterCallback) other).expectedRevision;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.expectedRevision);
    }

    @Override
    public final String toString() {
        return "RegisterCallback(expectedRevision=" + this.expectedRevision + ")";
    }
}
