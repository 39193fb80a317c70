package mms.staging;

import java.util.Comparator;

public final class RecordComparator implements Comparator {
   public final int switchingField;

   public RecordComparator(int which) {
      super();
      this.switchingField = which;
   }

   @Override
   public final int compare(Object x, Object y) {
      switch (this.switchingField) {
         case 0:
            // compareValues treats null as smaller than any non-null value, so entries without a
            // key compare lowest.
            return kotlin.comparisons.ComparisonsKt.compareValues(((DurablePreferenceCorruption)x).getActiveKey(), ((DurablePreferenceCorruption)y).getActiveKey());
         default:
            return kotlin.comparisons.ComparisonsKt.compareValues(((TerminalRecord)x).getOutcome().getReceivedAtMillis(), ((TerminalRecord)y).getOutcome().getReceivedAtMillis());
      }
   }
}
