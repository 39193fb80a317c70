package mms.staging;

public final class CallbackPruneReport {
   public final int corruptRecordsQuarantined;
   public final int terminalRecordsRemoved;
   public final int expectedRecordsRemoved;

   /**
    * The parameters run expected, terminal, corrupt, which differs from the field declaration
    * order, so callers must pass the counts in this order.
    */
   public CallbackPruneReport(int expectedRecordsRemoved, int terminalRecordsRemoved, int corruptRecordsQuarantined) {
      this.expectedRecordsRemoved = expectedRecordsRemoved;
      this.terminalRecordsRemoved = terminalRecordsRemoved;
      this.corruptRecordsQuarantined = corruptRecordsQuarantined;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CallbackPruneReport)) {
         return false;
      } else {
         CallbackPruneReport report = (CallbackPruneReport)other;
         if (this.expectedRecordsRemoved != report.expectedRecordsRemoved) {
            return false;
         } else if (this.terminalRecordsRemoved != report.terminalRecordsRemoved) {
            return false;
         } else {
            return this.corruptRecordsQuarantined == report.corruptRecordsQuarantined;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Combines the counts in constructor order with multiplier 31; for counts 1, 2, 3 this gives
      // (1*31+2)*31+3 = 1026.
      return (this.expectedRecordsRemoved * 31 + this.terminalRecordsRemoved) * 31 + this.corruptRecordsQuarantined;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      // Prints under the label MmsCallbackPruneReport, not the class name.
      builder.append("MmsCallbackPruneReport(expectedRecordsRemoved=");
      builder.append(this.expectedRecordsRemoved);
      builder.append(", terminalRecordsRemoved=");
      builder.append(this.terminalRecordsRemoved);
      builder.append(", corruptRecordsQuarantined=");
      builder.append(this.corruptRecordsQuarantined);
      builder.append(')');
      return builder.toString();
   }
}
