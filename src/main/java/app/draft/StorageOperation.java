/*
 * A StorageAction that wraps one FailureKind and compares by it.
 */
package app.draft;

public final class StorageOperation implements StorageAction {
    public final FailureKind operation;

    public StorageOperation(FailureKind operation) {
        this.operation = operation;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StorageOperation)) return false;
        // Uses ==, so equality needs the very same FailureKind object, not merely an equal one.
        return this.operation == ((StorageOperation) other).operation;
    }

    @Override
    public final int hashCode() {
        // Calls operation.hashCode() directly, so operation must not be null here.
        return this.operation.hashCode();
    }

    @Override
    public final String toString() {
        return "Storage(operation=" + this.operation + ")";
    }
}
