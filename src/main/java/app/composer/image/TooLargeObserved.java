/*
 * ImageLoadResult carrying one observed byte count; equality, hashing and its TooLarge text all
 * use only that count.
 */
package app.composer.image;

public final class TooLargeObserved implements ImageLoadResult {
   public final long observedBytes;

   public TooLargeObserved(long observedBytes) {
      this.observedBytes = observedBytes;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof TooLargeObserved)) {
         return false;
      } else {
         TooLargeObserved that = (TooLargeObserved)other;
         // Two results match only when observedBytes is the same; identity is checked first as a
         // shortcut.
         return this.observedBytes == that.observedBytes;
      }
   }

   @Override
   public final int hashCode() {
      return Long.hashCode(this.observedBytes);
   }

   @Override
   public final String toString() {
      return "TooLarge(observedBytes=" + this.observedBytes + ')';
   }
}
