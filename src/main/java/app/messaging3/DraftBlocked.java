/*
 * Thread item carrying why a draft is blocked. Two items are equal when they share the same reason
 * reference, and the hash and text come from the reason alone.
 */
package app.messaging3;

public final class DraftBlocked implements ThreadItem {
   public final BlockReason reason;

   public DraftBlocked(BlockReason reason) {
      this.reason = reason;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      }

      return other instanceof DraftBlocked && this.reason == ((DraftBlocked) other).reason;
   }

   @Override
   public final int hashCode() {
      return this.reason.hashCode();
   }

   @Override
   public final String toString() {
      // Printed as DraftOwnershipBlocked(reason=...).
      StringBuilder builder = new StringBuilder("DraftOwnershipBlocked(reason=");
      builder.append(this.reason);
      builder.append(')');
      return builder.toString();
   }
}
