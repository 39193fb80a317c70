/*
 * Recovery state for a successful load, holding the loaded operations and the corruption issues
 * found alongside them. LoadPruneAction filters and sorts the operations, or prunes them, while
 * passing the issues on.
 */
package app.draft;

import java.util.ArrayList;

public final class SuccessState implements RecoveryState {

    public final ArrayList operations;
    public final ArrayList corruptionIssues;

    public SuccessState(ArrayList operations, ArrayList corruptionIssues) {
        this.operations = operations;
        this.corruptionIssues = corruptionIssues;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SuccessState)) {
            return false;
        }
        SuccessState other = (SuccessState) o;
        // Both lists compare element by element in order, and a null list throws
        // NullPointerException here.
        return operations.equals(other.operations) && corruptionIssues.equals(other.corruptionIssues);
    }

    @Override
    public final int hashCode() {
        // Two empty lists each hash to 1, giving 1*31 + 1 = 32.
        int result = operations.hashCode() * 31;
        return corruptionIssues.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "Success(operations=" + operations + ", corruptionIssues=" + corruptionIssues + ")";
    }
}
