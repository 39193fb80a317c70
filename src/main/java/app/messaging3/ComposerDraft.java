/*
 * Value type holding a conversation's rows, SMS messages, SMS availability and thread context,
 * with field-by-field equality, a matching hash and a readable string.
 */
package app.messaging3;

import java.util.ArrayList;
import java.util.List;

public final class ComposerDraft {
   public final ArrayList rows;
   public final List smsMessages;
   public final boolean smsAvailable;
   public final ContextResolution threadContext;

   public ComposerDraft(ArrayList rows, List smsMessages, boolean smsAvailable, ContextResolution threadContext) {
      this.rows = rows;
      this.smsMessages = smsMessages;
      this.smsAvailable = smsAvailable;
      this.threadContext = threadContext;
   }

   @Override
   public final boolean equals(Object other) {
      // The same reference returns true at once. Otherwise all four fields must match, with both
      // lists compared by their own equals. A null field in this instance throws
      // NullPointerException.
      if (this != other) {
         if (!(other instanceof ComposerDraft)) {
            return false;
         }

         ComposerDraft other2 = (ComposerDraft) other;
         if (!this.rows.equals(other2.rows) || !this.smsMessages.equals(other2.smsMessages) || this.smsAvailable != other2.smsAvailable || !this.threadContext.equals(other2.threadContext)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final int hashCode() {
      // Multiplies rows' hash by 31 and adds smsMessages' hash, then smsAvailable's.
      // threadContext's hash is added last.
      int rowsHash = this.rows.hashCode() * 31;
      // Example: rows hash 1, smsMessages hash 2 and smsAvailable true (hash 1231) give ((2 + 31)
      // * 31 + 1231) * 31 = 69874 before threadContext's hash is added.
      int combined = ((this.smsMessages.hashCode() + rowsHash) * 31 + Boolean.hashCode(this.smsAvailable)) * 31;
      return this.threadContext.hashCode() + combined;
   }

   @Override
   public final String toString() {
      // Output reads like ConversationTimelineSnapshot(rows=[...], smsMessages=[...],
      // smsAvailable=true, threadContext=...).
      StringBuilder builder = new StringBuilder("ConversationTimelineSnapshot(rows=");
      builder.append(this.rows);
      builder.append(", smsMessages=");
      builder.append(this.smsMessages);
      builder.append(", smsAvailable=");
      builder.append(this.smsAvailable);
      builder.append(", threadContext=");
      builder.append(this.threadContext);
      builder.append(')');
      return builder.toString();
   }
}
