/*
 * ImageWriteResult form of SizeLimitExceededActual, with the same two caller-supplied byte counts
 * and the same equality and hashing, so a write result can report an oversized image.
 */
package app.composer.image;

public final class SizeLimitExceededActualObserved implements ImageWriteResult {
   public final long actualBytes;
   public final long maximumBytes;

   public SizeLimitExceededActualObserved(long actualBytes, long maximumBytes) {
      this.actualBytes = actualBytes;
      this.maximumBytes = maximumBytes;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SizeLimitExceededActualObserved)) {
         return false;
      } else {
         // Fields are matched one by one after the identity shortcut.
         SizeLimitExceededActualObserved that = (SizeLimitExceededActualObserved)other;
         if (this.actualBytes != that.actualBytes) {
            return false;
         } else {
            return this.maximumBytes == that.maximumBytes;
         }
      }
   }

   @Override
   public final int hashCode() {
      // Both fields feed the hash; for example, 9 actual bytes over a 5-byte cap gives 9 * 31 + 5
      // = 284.
      return (Long.hashCode(this.actualBytes) * 31 + Long.hashCode(this.maximumBytes));
   }

   @Override
   public final String toString() {
      return "SizeLimitExceeded(actualBytes=" + this.actualBytes + ", maximumBytes=" + this.maximumBytes + ')';
   }
}
