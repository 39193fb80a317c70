/*
 * A StageRevision holding the expected revision for releasing an unsubmitted dispatch; revision()
 * just returns it.
 */
package app.draft;

public final class ReleaseUnsubmittedDispatch implements StageRevision {
    public final long expectedRevision;

    public ReleaseUnsubmittedDispatch(long expectedRevision) {
        this.expectedRevision = expectedRevision;
    }

    @Override
    public final long revision() {
        return this.expectedRevision;
    }

    /**
     * Compares only expectedRevision; a ResetForRetry with the same number is not equal, because
     * the instanceof check fails first.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReleaseUnsubmittedDispatch)) return false;
        return this.expectedRevision == ((ReleaseUnsubmittedDispatch) other).expectedRevision;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.expectedRevision);
    }

    @Override
    public final String toString() {
        return "ReleaseUnsubmittedDispatch(expectedRevision=" + this.expectedRevision + ")";
    }
}
