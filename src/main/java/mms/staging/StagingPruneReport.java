package mms.staging;

public final class StagingPruneReport {
   public final int filesRemoved;
   public final int operationsRemoved;

   /**
    * Operations come first in the constructor and files second; swapping the arguments silently
    * swaps the fields.
    */
   public StagingPruneReport(int operationsRemoved, int filesRemoved) {
      this.operationsRemoved = operationsRemoved;
      this.filesRemoved = filesRemoved;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof StagingPruneReport)) {
         return false;
      } else {
         StagingPruneReport report = (StagingPruneReport)other;
         if (this.operationsRemoved != report.operationsRemoved) {
            return false;
         } else {
            return this.filesRemoved == report.filesRemoved;
         }
      }
   }

   @Override
   public final int hashCode() {
      // For 2 operations and 5 files the hash is 2*31+5 = 67.
      return this.operationsRemoved * 31 + this.filesRemoved;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder();
      // The printed label is MmsStagingPruneReport.
      builder.append("MmsStagingPruneReport(operationsRemoved=");
      builder.append(this.operationsRemoved);
      builder.append(", filesRemoved=");
      builder.append(this.filesRemoved);
      builder.append(')');
      return builder.toString();
   }
}
