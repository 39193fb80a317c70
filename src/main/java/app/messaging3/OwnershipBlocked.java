/*
 * Message error for a message blocked by ownership. It carries the message id, and two instances
 * are equal when their ids match.
 */
package app.messaging3;

public final class OwnershipBlocked implements MessageError {
   public final int messageId;

   public OwnershipBlocked(int messageId) {
      super();
      this.messageId = messageId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else {
         // Any other type is not equal; another OwnershipBlocked is equal only with the same id.
         return !(o instanceof OwnershipBlocked) ? false : this.messageId == ((OwnershipBlocked)o).messageId;
      }
   }

   @Override
   public int hashCode() {
      // This hash equals the id itself.
      return Integer.hashCode(this.messageId);
   }

   @Override
   public String toString() {
      return "OwnershipBlocked(messageId=" + this.messageId + ")";
   }
}
