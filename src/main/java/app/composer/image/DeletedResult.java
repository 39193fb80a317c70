/*
 * ReleaseCheck reporting whether FileDeleteTask removed the image file.
 */
package app.composer.image;

public final class DeletedResult implements ReleaseCheck {
   public final boolean removed;

   /**
    * FileDeleteTask passes true only after File.delete succeeds on a regular file, and false when
    * the directory or the file is absent.
    */
   public DeletedResult(boolean removed) {
      this.removed = removed;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof DeletedResult)) {
         return false;
      } else {
         DeletedResult that = (DeletedResult)other;
         return this.removed == that.removed;
      }
   }

   @Override
   public final int hashCode() {
      return Boolean.hashCode(this.removed);
   }

   @Override
   public final String toString() {
      return "Deleted(removed=" + this.removed + ')';
   }
}
