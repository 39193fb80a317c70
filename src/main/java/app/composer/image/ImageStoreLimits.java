/*
 * Stateless set of store caps: 64 records, 67108864 bytes in total and 8388608 bytes per image.
 * All instances are equal and share one constant hash.
 */
package app.composer.image;

public final class ImageStoreLimits {
   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ImageStoreLimits)) {
         return false;
      } else {
         return true;
      }
   }

   @Override
   public final int hashCode() {
      return (Integer.hashCode(64) * 31 + Long.hashCode(67108864L)) * 31 + Integer.hashCode(8388608);
   }

   @Override
   public final String toString() {
      return "ComposerImageStoreLimits(maximumRecords=64, maximumTotalBytes=67108864, maximumImageBytes=8388608)";
   }
}
