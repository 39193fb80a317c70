/*
 * Orders Operation objects by one of two fields, chosen by sortKey.
 */
package app.draft;

import java.util.Comparator;

public final class RecordComparator implements Comparator {
    public final int sortKey;

    public RecordComparator(int key) {
        this.sortKey = key;
    }

    @Override
    public final int compare(Object left, Object right) {
        // sortKey 0 compares primaryOrder; any other key, say 5, compares secondaryOrder.
        // compareValues puts null before non-null, and arguments that are not Operation fail the
        // cast.
        switch (this.sortKey) {
            case 0:
                return kotlin.comparisons.ComparisonsKt.compareValues(((Operation) left).primaryOrder, ((Operation) right).primaryOrder);
            default:
                return kotlin.comparisons.ComparisonsKt.compareValues(((Operation) left).secondaryOrder, ((Operation) right).secondaryOrder);
        }
    }
}
