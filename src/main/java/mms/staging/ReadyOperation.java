package mms.staging;

import android.app.PendingIntent;

public final class ReadyOperation implements FailureResult {
   public final MmsTransportCallbackIdentity identity;
   public final PendingIntent pendingIntent;
   public final boolean reusedRegistration;
   public final int requestCode;

   /**
    * Parameters run identity, code, intent, reuse flag, the same order that equals, hashCode and
    * toString follow.
    */
   public ReadyOperation(MmsTransportCallbackIdentity identity, int requestCode, PendingIntent pendingIntent, boolean reusedRegistration) {
      this.identity = identity;
      this.requestCode = requestCode;
      this.pendingIntent = pendingIntent;
      this.reusedRegistration = reusedRegistration;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ReadyOperation)) {
         return false;
      } else {
         ReadyOperation ready = (ReadyOperation)other;
         // Identity and intent are compared with equals, while the code and flag are compared by
         // value; the first difference ends the check.
         if (!this.identity.equals(ready.identity)) {
            return false;
         } else if (this.requestCode != ready.requestCode) {
            return false;
         } else if (!this.pendingIntent.equals(ready.pendingIntent)) {
            return false;
         } else {
            return this.reusedRegistration == ready.reusedRegistration;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Nests each field with multiplier 31; Boolean.hashCode contributes 1231 for true and 1237
      // for false.
      return ((this.identity.hashCode() * 31 + this.requestCode) * 31 + this.pendingIntent.hashCode()) * 31
         + Boolean.hashCode(this.reusedRegistration);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Ready(identity=");
      builder.append(this.identity);
      builder.append(", requestCode=");
      builder.append(this.requestCode);
      builder.append(", pendingIntent=");
      builder.append(this.pendingIntent);
      builder.append(", reusedRegistration=");
      builder.append(this.reusedRegistration);
      builder.append(')');
      return builder.toString();
   }
}
