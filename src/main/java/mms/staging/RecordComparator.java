package mms.staging;

import java.util.Comparator;

/**
 * A which of 0 orders DurablePreferenceCorruption by activeKey. Any other value orders
 * TerminalRecord by outcome.receivedAtMillis.
 */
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
            return a.a_2.H(((DurablePreferenceCorruption)x).activeKey, ((DurablePreferenceCorruption)y).activeKey);
         default:
            return a.a_2.H(((TerminalRecord)x).outcome.receivedAtMillis, ((TerminalRecord)y).outcome.receivedAtMillis);
      }
   }
}
