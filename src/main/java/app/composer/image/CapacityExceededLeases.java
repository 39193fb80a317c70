/*
 * Immutable result recording how many leases were held when a fixed cap of 64 leases was hit.
 */
package app.composer.image;

public final class CapacityExceededLeases implements BlobState {
   public final int currentLeases;

   public CapacityExceededLeases(int currentLeases) {
      this.currentLeases = currentLeases;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         if (other instanceof CapacityExceededLeases) {
            CapacityExceededLeases that = (CapacityExceededLeases)other;
            // Only currentLeases is compared, because the cap of 64 is a constant and can't differ
            // between instances.
            if (this.currentLeases == that.currentLeases) {
               return true;
            }
         }
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // The constant 64 adds the same offset to every hash; for 3 leases the hash is 3 * 31 + 64 =
      // 157.
      return (Integer.hashCode(this.currentLeases) * 31 + Integer.hashCode(64));
   }

   @Override
   public final String toString() {
      return "CapacityExceeded(currentLeases=" + this.currentLeases + ", maximumLeases=64)";
   }
}
