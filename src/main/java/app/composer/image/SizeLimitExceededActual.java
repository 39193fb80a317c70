/*
 * LeaseResult holding a measured size and its allowed maximum, both supplied by the caller rather
 * than fixed.
 */
package app.composer.image;

public final class SizeLimitExceededActual implements LeaseResult {
   public final long actualBytes;
   public final long maximumBytes;

   public SizeLimitExceededActual(long actualBytes, long maximumBytes) {
      this.actualBytes = actualBytes;
      this.maximumBytes = maximumBytes;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SizeLimitExceededActual)) {
         return false;
      } else {
         // Equal only when both actualBytes and maximumBytes match.
         SizeLimitExceededActual that = (SizeLimitExceededActual)other;
         if (this.actualBytes != that.actualBytes) {
            return false;
         } else {
            return this.maximumBytes == that.maximumBytes;
         }
      }
   }

   @Override
   public final int hashCode() {
      // For actualBytes 10 and maximumBytes 4 this gives 10 * 31 + 4 = 314; Long.hashCode returns
      // small positive values unchanged.
      return (Long.hashCode(this.actualBytes) * 31 + Long.hashCode(this.maximumBytes));
   }

   @Override
   public final String toString() {
      return "SizeLimitExceeded(actualBytes=" + this.actualBytes + ", maximumBytes=" + this.maximumBytes + ')';
   }
}
