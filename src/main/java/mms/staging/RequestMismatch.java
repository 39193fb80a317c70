package mms.staging;

public final class RequestMismatch implements OutgoingTerminalCallbackOutcome {
   public final CallbackOwner expected;
   public final CallbackOwner requested;

   public RequestMismatch(CallbackOwner expected, CallbackOwner requested) {
      this.expected = expected;
      this.requested = requested;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RequestMismatch)) {
         return false;
      } else {
         RequestMismatch mismatch = (RequestMismatch)other;
         // Owners are compared by reference, expected first and then requested.
         if (this.expected != mismatch.expected) {
            return false;
         } else {
            return this.requested == mismatch.requested;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Combines expected then requested with multiplier 31, so values that equals accepts hash
      // alike.
      return this.expected.hashCode() * 31 + this.requested.hashCode();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      // Prints under the OperationMismatch label it shares with ReceivedMismatch, with requested
      // in place of received.
      builder.append("OperationMismatch(expected=");
      builder.append(this.expected);
      builder.append(", requested=");
      builder.append(this.requested);
      builder.append(')');
      return builder.toString();
   }
}
