/*
 * OperationStage variant wrapping a Phase. equals compares phases with ==, hashCode defers to the
 * phase, and toString prints the same "Local(kind=...)" text that LocalFailure uses.
 */
package app.mms;

public final class LocalMessageFailure implements OperationStage {
    public final Phase kind;

    public LocalMessageFailure(Phase kind) {
        this.kind = kind;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalMessageFailure)) {
            return false;
        }
        LocalMessageFailure other = (LocalMessageFailure) o;
        return kind == other.kind;
    }

    @Override
    public final int hashCode() {
        return kind.hashCode();
    }

    @Override
    public final String toString() {
        return "Local(kind=" + kind + ")";
    }
}
