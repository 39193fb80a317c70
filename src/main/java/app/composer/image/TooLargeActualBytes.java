/*
 * Value holding one byte count, with equality, hash and TooLarge text based on that count alone;
 * it implements no interface.
 */
package app.composer.image;

public final class TooLargeActualBytes {
   public final long actualBytes;

   public TooLargeActualBytes(long actualBytes) {
      this.actualBytes = actualBytes;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TooLargeActualBytes)) {
         return false;
      } else {
         TooLargeActualBytes that = (TooLargeActualBytes)other;
         return this.actualBytes == that.actualBytes;
      }
   }

   @Override
   public final int hashCode() {
      // Long.hashCode folds the high and low halves together, so 5 hashes to 5 and equal counts
      // always hash alike.
      return Long.hashCode(this.actualBytes);
   }

   @Override
   public final String toString() {
      return "TooLarge(actualBytes=" + this.actualBytes + ')';
   }
}
