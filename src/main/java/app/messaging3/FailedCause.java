/*
 * Marker2 value carrying a LoadError reason. Two instances are equal when they hold the same
 * reason reference, and the hash is the reason's hash.
 */
package app.messaging3;

public final class FailedCause implements Marker2 {
   public final LoadError reason;

   public FailedCause(LoadError reason) {
      this.reason = reason;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      return other instanceof FailedCause && this.reason == ((FailedCause) other).reason;
   }

   @Override
   public final int hashCode() {
      return this.reason.hashCode();
   }

   @Override
   public final String toString() {
      // The text form is Failed(reason=...), the same as the other failure wrappers in this
      // package.
      StringBuilder builder = new StringBuilder("Failed(reason=");
      builder.append(this.reason);
      builder.append(')');
      return builder.toString();
   }
}
