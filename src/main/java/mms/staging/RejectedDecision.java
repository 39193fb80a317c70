package mms.staging;

public final class RejectedDecision implements DecisionState {
   public final MmsHeader reason;

   public RejectedDecision(MmsHeader reason) {
      this.reason = reason;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RejectedDecision)) {
         return false;
      } else {
         RejectedDecision decision = (RejectedDecision)other;
         // Reasons are compared by reference, so equality needs the same header instance, not just
         // an equal one.
         return this.reason == decision.reason;
      }
   }

   @Override
   public final int hashCode() {
      return this.reason.hashCode();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      // Prints as Rejected(reason=...), the same label the other rejection types use.
      builder.append("Rejected(reason=");
      builder.append(this.reason);
      builder.append(')');
      return builder.toString();
   }
}
