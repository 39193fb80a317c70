/*
 * Limit violation holding an actual recipient count and the maximum allowed. Both ints, in that
 * order, decide equality, hash and printed text.
 */
package app.draft;

public final class RecipientLimitExceeded implements LimitViolation {

    public final int actual;
    public final int maximum;

    public RecipientLimitExceeded(int actual, int maximum) {
        this.actual = actual;
        this.maximum = maximum;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RecipientLimitExceeded)) {
            return false;
        }
        RecipientLimitExceeded other = (RecipientLimitExceeded) o;
        if (actual != other.actual) {
            return false;
        }
        return maximum == other.maximum;
    }

    @Override
    public final int hashCode() {
        // For 12 recipients against a maximum of 10 the hash is 12*31 + 10 = 382; swapping the two
        // gives 10*31 + 12 = 322.
        int result = Integer.hashCode(actual) * 31;
        return Integer.hashCode(maximum) + result;
    }

    @Override
    public final String toString() {
        return "RecipientLimitExceeded(actual=" + actual + ", maximum=" + maximum + ")";
    }
}
