package mms.staging;

public final class SubscriptionValue implements SubscriptionKey {
   public final int subscriptionId;

   public SubscriptionValue(int subscriptionId) {
      this.subscriptionId = subscriptionId;
      // A negative id such as -1 throws IllegalArgumentException, so every instance holds zero or
      // more.
      if (subscriptionId < 0) {
         throw new IllegalArgumentException("Failed requirement.");
      }
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SubscriptionValue)) {
         return false;
      } else {
         SubscriptionValue value = (SubscriptionValue)other;
         return this.subscriptionId == value.subscriptionId;
      }
   }

   @Override
   public final int hashCode() {
      // The id is returned as its own hash, so keys 0 and 7 hash to 0 and 7.
      return this.subscriptionId;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Value(subscriptionId=");
      builder.append(this.subscriptionId);
      builder.append(')');
      return builder.toString();
   }
}
