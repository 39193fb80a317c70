/*
 * DownloadFailure variant wrapping a LocalFailureKind. equals compares kinds with ==, so two
 * failures are equal only when they hold the same kind instance; hashCode defers to the kind.
 */
package app.mms;

public final class LocalFailure implements DownloadFailure {
    public final LocalFailureKind kind;

    public LocalFailure(LocalFailureKind kind) {
        this.kind = kind;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalFailure)) {
            return false;
        }
        LocalFailure other = (LocalFailure) o;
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
