/*
 * RejectionReason recording an observed byte count and the maximum it was checked against; both
 * come from the constructor.
 */
package app.composer.image;

public final class SizeLimitExceededObserved implements RejectionReason {
   public final long observedBytes;
   public final long maximumBytes;

   public SizeLimitExceededObserved(long observedBytes, long maximumBytes) {
      this.observedBytes = observedBytes;
      this.maximumBytes = maximumBytes;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SizeLimitExceededObserved)) {
         return false;
      } else {
         // Equality requires the same observed size and the same maximum, so reasons with
         // different caps differ.
         SizeLimitExceededObserved that = (SizeLimitExceededObserved)other;
         if (this.observedBytes != that.observedBytes) {
            return false;
         } else {
            return this.maximumBytes == that.maximumBytes;
         }
      }
   }

   @Override
   public final int hashCode() {
      // For example, 20 observed bytes with a maximum of 8 hash to 20 * 31 + 8 = 628.
      return (Long.hashCode(this.observedBytes) * 31 + Long.hashCode(this.maximumBytes));
   }

   @Override
   public final String toString() {
      return "SizeLimitExceeded(observedBytes=" + this.observedBytes + ", maximumBytes=" + this.maximumBytes + ')';
   }
}
