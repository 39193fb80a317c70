package app.mms;

import java.util.Comparator;

/**
 * sortKey picks the field compared: 0 uses updatedAtMillis, 1 uses retryNotBeforeMillis.
 */
public final class EntryComparator implements Comparator {
    public final int sortKey;

    public EntryComparator(int i) {
        this.sortKey = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (sortKey) {
            case 0:
                return a.a_2.H(((MmsOperation) obj).updatedAtMillis, ((MmsOperation) obj2).updatedAtMillis);
            case 1:
                return a.a_2.H(((MmsOperation) obj).retryNotBeforeMillis, ((MmsOperation) obj2).retryNotBeforeMillis);
            default:
                // Any other sortKey expects FailureRecord elements and passes them in reverse
                // order, so it sorts opposite to cases 0 and 1.
                return a.a_2.H(((FailureRecord) obj2).createdAtMillis, ((FailureRecord) obj).createdAtMillis);
        }
    }
}
