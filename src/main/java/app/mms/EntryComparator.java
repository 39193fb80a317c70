/*
 * Comparator whose constructor argument chooses one of three orders. Key 0 sorts MmsOperation by
 * update time and key 1 by retry-not-before time, both ascending; any other key sorts
 * FailureRecord values newest first.
 */
package app.mms;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

public final class EntryComparator implements Comparator {
    public final int sortKey;

    public EntryComparator(int i) {
        this.sortKey = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (sortKey) {
            case 0:
                return ComparisonsKt.compareValues(((MmsOperation) obj).getUpdatedAtMillis(), ((MmsOperation) obj2).getUpdatedAtMillis());
            case 1:
                return ComparisonsKt.compareValues(((MmsOperation) obj).getRetryNotBeforeMillis(), ((MmsOperation) obj2).getRetryNotBeforeMillis());
            default:
                // The arguments are swapped here, so records stamped 200 and 100 come out with 200
                // first.
                return ComparisonsKt.compareValues(((FailureRecord) obj2).getRecordedAtMillis(), ((FailureRecord) obj).getRecordedAtMillis());
        }
    }
}
