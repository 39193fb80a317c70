/*
 * Value key over raw bytes, compared and hashed by content; toString never prints them.
 */
package app.composer.image;

import java.util.Arrays;

public final class ImageImportFingerprint {
   public final byte[] bytes;

   public ImageImportFingerprint(byte[] bytes) {
      // The array is kept as given, so changing it afterwards changes the results of equals and
      // hashCode.
      this.bytes = bytes;
   }

   @Override
   public final boolean equals(Object other) {
      if (!(other instanceof ImageImportFingerprint)) {
         return false;
      } else {
         byte[] otherBytes = ((ImageImportFingerprint)other).bytes;
         return Arrays.equals(this.bytes, otherBytes);
      }
   }

   @Override
   public final int hashCode() {
      return Arrays.hashCode(this.bytes);
   }

   @Override
   public final String toString() {
      return "ComposerImageImportRequestFingerprint(<redacted>)";
   }
}
