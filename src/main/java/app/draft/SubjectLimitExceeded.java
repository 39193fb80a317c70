/*
 * Limit violation holding a subject's actual character count and the allowed maximum. Both ints
 * decide equality, hash and printed text.
 */
package app.draft;

public final class SubjectLimitExceeded implements LimitViolation {

    public final int actualCharacters;
    public final int maximumCharacters;

    /**
     * The argument order is actual then maximum, the same as the field order.
     */
    public SubjectLimitExceeded(int actualCharacters, int maximumCharacters) {
        this.actualCharacters = actualCharacters;
        this.maximumCharacters = maximumCharacters;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SubjectLimitExceeded)) {
            return false;
        }
        SubjectLimitExceeded other = (SubjectLimitExceeded) o;
        if (actualCharacters != other.actualCharacters) {
            return false;
        }
        return maximumCharacters == other.maximumCharacters;
    }

    @Override
    public final int hashCode() {
        // For 45 characters against a maximum of 40 the hash is 45*31 + 40 = 1435; since the
        // formula is not symmetric, swapping the values changes the result.
        int result = Integer.hashCode(actualCharacters) * 31;
        return Integer.hashCode(maximumCharacters) + result;
    }

    @Override
    public final String toString() {
        return "SubjectLimitExceeded(actualCharacters=" + actualCharacters + ", maximumCharacters="
                + maximumCharacters + ")";
    }
}
