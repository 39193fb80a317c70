package mms.staging;

public final class DurableCorruptionNotice {
   public final long firstRecordedAtMillis;
   public final long lastRecordedAtMillis;
   public final long totalCount;

   /**
    * Values are stored without checks, so the times and the count keep whatever range the caller
    * supplies.
    */
   public DurableCorruptionNotice(long firstRecordedAtMillis, long lastRecordedAtMillis, long totalCount) {
      this.firstRecordedAtMillis = firstRecordedAtMillis;
      this.lastRecordedAtMillis = lastRecordedAtMillis;
      this.totalCount = totalCount;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DurableCorruptionNotice)) {
         return false;
      } else {
         DurableCorruptionNotice notice = (DurableCorruptionNotice)other;
         if (this.firstRecordedAtMillis != notice.firstRecordedAtMillis) {
            return false;
         } else if (this.lastRecordedAtMillis != notice.lastRecordedAtMillis) {
            return false;
         } else {
            return this.totalCount == notice.totalCount;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Long.hashCode XORs each long's high and low 32 bits before the usual multiplier-31
      // combination.
      return (Long.hashCode(this.firstRecordedAtMillis) * 31 + Long.hashCode(this.lastRecordedAtMillis)) * 31 + Long.hashCode(this.totalCount);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      // Prints under the label DurablePreferenceCorruptionNotice, in constructor order.
      builder.append("DurablePreferenceCorruptionNotice(firstRecordedAtMillis=");
      builder.append(this.firstRecordedAtMillis);
      builder.append(", lastRecordedAtMillis=");
      builder.append(this.lastRecordedAtMillis);
      builder.append(", totalCount=");
      builder.append(this.totalCount);
      builder.append(')');
      return builder.toString();
   }
}
