/*
 * Recovery state for a failed load, holding the StorageOperation that failed. LoadPruneAction
 * turns it into each case's own failure result, carrying this reason.
 */
package app.draft;

public final class FailedState implements RecoveryState {

    public final StorageOperation reason;

    public FailedState(StorageOperation reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FailedState)) {
            return false;
        }
        FailedState other = (FailedState) o;
        return reason.equals(other.reason);
    }

    @Override
    public final int hashCode() {
        // The hash reads reason.operation directly, so a null reason throws NullPointerException
        // here, as it does in equals.
        return reason.operation.hashCode();
    }

    @Override
    public final String toString() {
        return "Failed(reason=" + reason + ")";
    }
}
