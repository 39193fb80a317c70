/*
 * Conflict marker that records the revision the authoritative side holds.
 */
package app.draft;

public final class RevisionConflict implements ConflictMarker {
    public final long authoritativeRevision;

    public RevisionConflict(long authoritativeRevision) {
        this.authoritativeRevision = authoritativeRevision;
    }

    /**
     * Equality and hashCode use authoritativeRevision only, so RevisionConflict(3) equals any
     * other RevisionConflict(3).
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RevisionConflict)) return false;
        return this.authoritativeRevision == ((RevisionConflict) other).authoritativeRevision;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.authoritativeRevision);
    }

    @Override
    public final String toString() {
        return "RevisionConflict(authoritativeRevision=" + this.authoritativeRevision + ")";
    }
}
