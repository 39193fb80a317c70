/*
 * AttemptState value for a failed image attempt. An int message id alone decides its equality,
 * hash and text.
 */
package app.messaging3;

public final class ImageFailure implements AttemptState {

   public final int messageId;

   public ImageFailure(int messageId) {
      this.messageId = messageId;
   }

   @Override
   public final boolean equals(Object other) {
      return this == other || other instanceof ImageFailure && this.messageId == ((ImageFailure)other).messageId;
   }

   @Override
   public final int hashCode() {
      // Integer.hashCode returns the value itself, so id 7 hashes to 7 and prints as
      // ImageFailure(messageId=7).
      return Integer.hashCode(this.messageId);
   }

   @Override
   public final String toString() {
      return "ImageFailure(messageId=" + this.messageId + ")";
   }
}
