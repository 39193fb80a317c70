/*
 * Result of a scan that splits entries into a valid list and a corruptions list, plus a flag for
 * corruption that could not be tied to an entry. Value equality covers both lists and the flag.
 */
package app.draft;

import java.util.ArrayList;

public final class IssueScan {

    public final ArrayList valid;
    public final ArrayList corruptions;
    public final boolean unaddressableCorruptionDetected;

    public IssueScan(ArrayList valid, ArrayList corruptions, boolean unaddressableCorruptionDetected) {
        this.valid = valid;
        this.corruptions = corruptions;
        this.unaddressableCorruptionDetected = unaddressableCorruptionDetected;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IssueScan)) {
            return false;
        }
        IssueScan other = (IssueScan) o;
        // ArrayList.equals compares element by element, so the same items in a different order are
        // unequal. A null list makes this throw NullPointerException.
        return valid.equals(other.valid) && corruptions.equals(other.corruptions)
                && unaddressableCorruptionDetected == other.unaddressableCorruptionDetected;
    }

    @Override
    public final int hashCode() {
        int result = valid.hashCode() * 31;
        result = (corruptions.hashCode() + result) * 31;
        // Two empty lists each hash to 1, so the result is (1*31+1)*31 + 1231 = 2223 when the flag
        // is true. With the flag false it is 2229, because Boolean.hashCode gives 1237.
        return Boolean.hashCode(unaddressableCorruptionDetected) + result;
    }

    @Override
    public final String toString() {
        return "IssueScan(valid=" + valid + ", corruptions=" + corruptions
                + ", unaddressableCorruptionDetected=" + unaddressableCorruptionDetected + ")";
    }
}
