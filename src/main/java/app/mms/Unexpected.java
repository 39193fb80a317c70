/*
 * RecoveryFailure wrapping an IllegalArgumentException. Equality defers to the exception's own
 * equals, and since Throwable does not override equals, two exceptions match only when they are
 * the same object.
 */
package app.mms;

public final class Unexpected implements RecoveryFailure {
    public final IllegalArgumentException cause;

    public Unexpected(IllegalArgumentException cause) {
        this.cause = cause;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof Unexpected) {
                Unexpected other = (Unexpected) o;
                if (cause.equals(other.cause)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return cause.hashCode();
    }

    @Override
    public final String toString() {
        return "Unexpected(cause=" + cause + ")";
    }
}
