/*
 * Message error that carries the id of a failed message. Two failures are equal when their ids
 * match.
 */
package app.messaging3;

public final class Failure implements MessageError {
   public final int messageId;

   public Failure(int messageId) {
      super();
      this.messageId = messageId;
   }

   @Override
   public boolean equals(Object o) {
      // Returns true for the same object or for another Failure with an equal id. Any other type
      // is never equal.
      if (this != o) {
         if (!(o instanceof Failure)) {
            return false;
         } else {
            Failure failure = (Failure)o;
            if (this.messageId != failure.messageId) {
               return false;
            }
         }
      }
      return true;
   }

   @Override
   public int hashCode() {
      // This hash equals the id itself, so id 42 hashes to 42.
      return Integer.hashCode(this.messageId);
   }

   @Override
   public String toString() {
      return "Failure(messageId=" + this.messageId + ")";
   }
}
