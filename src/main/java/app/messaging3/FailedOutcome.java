/*
 * Outcome that records why a load failed. Equality depends only on the LoadError reason.
 */
package app.messaging3;

public final class FailedOutcome implements Outcome {
    public final LoadError reason;

    public FailedOutcome(LoadError reason) {
        this.reason = reason;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof FailedOutcome)) {
            return false;
        } else {
            // Reasons are compared by identity, so two failures are equal only if they hold the
            // very same LoadError instance.
            return this.reason == ((FailedOutcome) o).reason;
        }
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        return "Failed(reason=" + this.reason + ")";
    }
}
