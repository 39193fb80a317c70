package mms.staging;

public final class SubscriptionConflict implements SubscriptionResult {
   public final int indexedSubscriptionId;
   public final int legacySubscriptionId;

   /**
    * The legacy id comes first and the indexed id second; both must be non-negative, and they must
    * differ.
    */
   public SubscriptionConflict(int legacySubscriptionId, int indexedSubscriptionId) {
      this.legacySubscriptionId = legacySubscriptionId;
      this.indexedSubscriptionId = indexedSubscriptionId;
      if (legacySubscriptionId < 0) {
         throw new IllegalArgumentException("Failed requirement.");
      }
      if (indexedSubscriptionId < 0) {
         throw new IllegalArgumentException("Failed requirement.");
      }
      // Equal ids such as (3, 3) throw because a conflict needs two distinct values, while (3, 4)
      // is accepted.
      if (legacySubscriptionId == indexedSubscriptionId) {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SubscriptionConflict)) {
         return false;
      } else {
         SubscriptionConflict conflict = (SubscriptionConflict)other;
         // Fields are compared one at a time, legacy first, so (3, 4) and (4, 3) are not equal.
         if (this.legacySubscriptionId != conflict.legacySubscriptionId) {
            return false;
         } else {
            return this.indexedSubscriptionId == conflict.indexedSubscriptionId;
         }
      }
   }

   @Override
   public final int hashCode() {
      // For legacy 1 and indexed 2 the hash is 1*31+2 = 33.
      return this.legacySubscriptionId * 31 + this.indexedSubscriptionId;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Conflict(legacySubscriptionId=");
      builder.append(this.legacySubscriptionId);
      builder.append(", indexedSubscriptionId=");
      builder.append(this.indexedSubscriptionId);
      builder.append(')');
      return builder.toString();
   }
}
