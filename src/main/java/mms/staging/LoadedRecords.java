package mms.staging;

import java.util.ArrayList;

public final class LoadedRecords implements LoadResult2 {
   /**
    * Both raw ArrayLists are stored by reference as passed, so equality and hashing follow their
    * current contents.
    */
   public final ArrayList corruptionIssues;
   public final boolean hasMore;
   public final ArrayList records;

   /**
    * The constructor takes records, then issues, then the flag, which differs from the field
    * declaration order.
    */
   public LoadedRecords(ArrayList records, ArrayList corruptionIssues, boolean hasMore) {
      this.records = records;
      this.hasMore = hasMore;
      this.corruptionIssues = corruptionIssues;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LoadedRecords)) {
         return false;
      } else {
         LoadedRecords loaded = (LoadedRecords)other;
         // ArrayList equality is element-by-element and in order, so the same records in another
         // order are unequal.
         if (!this.records.equals(loaded.records)) {
            return false;
         } else if (this.hasMore != loaded.hasMore) {
            return false;
         } else {
            return this.corruptionIssues.equals(loaded.corruptionIssues);
         }
      }
   }

   @Override
   public final int hashCode() {
      return (this.records.hashCode() * 31 + Boolean.hashCode(this.hasMore)) * 31 + this.corruptionIssues.hashCode();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Loaded(records=");
      builder.append(this.records);
      builder.append(", hasMore=");
      builder.append(this.hasMore);
      builder.append(", corruptionIssues=");
      builder.append(this.corruptionIssues);
      builder.append(')');
      return builder.toString();
   }
}
