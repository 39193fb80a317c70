/*
 * A StageRevision recording the revision expected once uncertainty has been persisted; revision()
 * returns it unchanged.
 */
package app.draft;

public final class UncertaintyPersisted implements StageRevision {
    public final long expectedRevision;

    public UncertaintyPersisted(long revision) {
        this.expectedRevision = revision;
    }

    @Override
    public final long revision() {
        return this.expectedRevision;
    }

    /**
     * Equality requires the same class and the same expectedRevision; hashCode uses Long.hashCode
     * of that value.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UncertaintyPersisted)) {
            return false;
        }
        return this.expectedRevision == ((UncertaintyPersisted) other).expectedRevision;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.expectedRevision);
    }

    @Override
    public final String toString() {
        return "UncertaintyPersisted(expectedRevision=" + this.expectedRevision + ")";
    }
}
