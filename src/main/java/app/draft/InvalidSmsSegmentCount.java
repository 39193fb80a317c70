/*
 * Limit violation carrying the actual SMS segment count. The value is stored unchecked and alone
 * decides equality, hash and printed text.
 */
package app.draft;

public final class InvalidSmsSegmentCount implements LimitViolation {

    public final int actual;

    public InvalidSmsSegmentCount(int actual) {
        this.actual = actual;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InvalidSmsSegmentCount)) {
            return false;
        }
        InvalidSmsSegmentCount other = (InvalidSmsSegmentCount) o;
        return actual == other.actual;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode is the identity, so a count of 0 hashes to 0.
        return Integer.hashCode(actual);
    }

    @Override
    public final String toString() {
        return new StringBuilder("InvalidSmsSegmentCount(actual=").append(actual).append(")").toString();
    }
}
