package mms.staging;

public final class RejectedFailure implements FailureOutcome2 {
   public final RejectionCause reason;

   public RejectedFailure(RejectionCause reason) {
      this.reason = reason;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RejectedFailure)) {
         return false;
      } else {
         RejectedFailure failure = (RejectedFailure)other;
         // Causes are compared by reference, so two instances are equal only if they share the
         // same cause object.
         return this.reason == failure.reason;
      }
   }

   @Override
   public final int hashCode() {
      return this.reason.hashCode();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      // The label does not name the class, so this output alone does not tell it apart from the
      // other Rejected types.
      builder.append("Rejected(reason=");
      builder.append(this.reason);
      builder.append(')');
      return builder.toString();
   }
}
