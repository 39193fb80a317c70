/*
 * FailureSignal carrying the LoadError behind a failure. Equality and hash follow the reason
 * alone.
 */
package app.messaging3;

public final class FailedEvent implements FailureSignal {
   public final LoadError reason;

   public FailedEvent(LoadError reason) {
      this.reason = reason;
   }

   @Override
   public final boolean equals(Object other) {
      // Reasons are compared with ==, so two distinct but equal reason objects make the events
      // unequal.
      return this == other || other instanceof FailedEvent && this.reason == ((FailedEvent)other).reason;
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
