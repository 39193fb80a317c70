package mms.staging;

public final class ReceivedMismatch implements OutgoingTerminalCallbackRejectionReason {
   public final CallbackOwner expected;
   public final CallbackOwner received;

   public ReceivedMismatch(CallbackOwner expected, CallbackOwner received) {
      this.expected = expected;
      this.received = received;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ReceivedMismatch)) {
         return false;
      } else {
         ReceivedMismatch mismatch = (ReceivedMismatch)other;
         // Owners are compared by reference, so two mismatches are equal only when they hold the
         // same owner instances.
         if (this.expected != mismatch.expected) {
            return false;
         } else {
            return this.received == mismatch.received;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Combines expected then received with multiplier 31, so values that equals accepts always
      // hash alike.
      return this.expected.hashCode() * 31 + this.received.hashCode();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("OperationMismatch(expected=");
      builder.append(this.expected);
      builder.append(", received=");
      builder.append(this.received);
      builder.append(')');
      return builder.toString();
   }
}
