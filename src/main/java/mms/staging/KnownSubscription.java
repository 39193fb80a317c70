package mms.staging;

public final class KnownSubscription implements SubscriptionResult {
   public final int subscriptionId;

   public KnownSubscription(int subscriptionId) {
      this.subscriptionId = subscriptionId;
      // The field is assigned before the check, but a negative id such as -1 still throws
      // IllegalArgumentException, so no such instance is returned.
      if (subscriptionId < 0) {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof KnownSubscription)) {
         return false;
      } else {
         KnownSubscription known = (KnownSubscription)other;
         return this.subscriptionId == known.subscriptionId;
      }
   }

   @Override
   public final int hashCode() {
      // The id is its own hash, so id 4 hashes to 4.
      return this.subscriptionId;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Known(subscriptionId=");
      builder.append(this.subscriptionId);
      builder.append(')');
      return builder.toString();
   }
}
