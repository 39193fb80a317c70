/*
 * Carries the same record-count, byte-usage and required-byte report as CapacityExceededRecords,
 * but typed as an ImageWriteResult so write code can return it; the limits of 64 records and
 * 67108864 bytes are constants.
 */
package app.composer.image;

public final class CapacityExceededRecordsObserved implements ImageWriteResult {
   public final int currentRecords;
   public final long currentBytes;
   public final long requiredBytes;

   public CapacityExceededRecordsObserved(int currentRecords, long currentBytes, long requiredBytes) {
      this.currentRecords = currentRecords;
      this.currentBytes = currentBytes;
      this.requiredBytes = requiredBytes;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CapacityExceededRecordsObserved)) {
         return false;
      } else {
         // Two reports are equal only when currentRecords, currentBytes and requiredBytes all
         // match.
         CapacityExceededRecordsObserved that = (CapacityExceededRecordsObserved)other;
         if (this.currentRecords != that.currentRecords) {
            return false;
         } else if (this.currentBytes != that.currentBytes) {
            return false;
         } else {
            return this.requiredBytes == that.requiredBytes;
         }
      }
   }

   @Override
   public final int hashCode() {
      int recordsHash = Integer.hashCode(this.currentRecords);
      // The constant terms shift every hash by the same amount, so only the three fields tell
      // instances apart, and equal objects always hash alike.
      return (((recordsHash * 31 + Integer.hashCode(64)) * 31 + Long.hashCode(this.currentBytes)) * 31 + Long.hashCode(67108864L)) * 31 + Long.hashCode(this.requiredBytes);
   }

   @Override
   public final String toString() {
      return "CapacityExceeded(currentRecords=" + this.currentRecords + ", maximumRecords=64, currentBytes=" + this.currentBytes + ", maximumBytes=67108864, requiredBytes=" + this.requiredBytes + ')';
   }
}
