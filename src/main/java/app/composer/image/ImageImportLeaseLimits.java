/*
 * Stateless holder of the fixed lease cap of 64; every instance equals every other and hashes to
 * 64.
 */
package app.composer.image;

public final class ImageImportLeaseLimits {
   public final int getMaxLeases() {
      return 64;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ImageImportLeaseLimits)) {
         return false;
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      return Integer.hashCode(64);
   }

   @Override
   public final String toString() {
      return "ComposerImageImportLeaseLimits(maximumLeases=64)";
   }
}
