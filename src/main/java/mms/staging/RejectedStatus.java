package mms.staging;

import app.mms2.ThreadIdentity;

public final class RejectedStatus {
   public final ThreadIdentity reason;

   public RejectedStatus(ThreadIdentity reason) {
      this.reason = reason;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof RejectedStatus)) {
         return false;
      } else {
         RejectedStatus status = (RejectedStatus)other;
         // Comparison is by reference, so an equal but distinct ThreadIdentity makes two statuses
         // unequal.
         return this.reason == status.reason;
      }
   }

   @Override
   public final int hashCode() {
      return this.reason.hashCode();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Rejected(reason=");
      builder.append(this.reason);
      builder.append(')');
      return builder.toString();
   }
}
