/*
 * LoadResult variant for a failed load, holding its LoadError reason.
 */
package app.messaging3;

public final class FailedReason implements LoadResult {

   public final LoadError reason;

   public FailedReason(LoadError reason) {
      this.reason = reason;
   }

   @Override
   public final boolean equals(Object other) {
      // Equal only to another FailedReason whose reason is the same reference. A FailedError with
      // the same reason is not equal.
      return this == other || other instanceof FailedReason && this.reason == ((FailedReason)other).reason;
   }

   @Override
   public final int hashCode() {
      return this.reason.hashCode();
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("Failed(reason=");
      builder.append(this.reason);
      builder.append(')');
      return builder.toString();
   }
}
