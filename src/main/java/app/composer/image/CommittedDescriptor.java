/*
 * LeaseResult carrying an ImageDescriptor and an alreadyExisted flag, compared and hashed by both.
 */
package app.composer.image;

public final class CommittedDescriptor implements LeaseResult {
   public final ImageDescriptor descriptor;
   public final boolean alreadyExisted;

   public CommittedDescriptor(ImageDescriptor descriptor, boolean alreadyExisted) {
      this.descriptor = descriptor;
      this.alreadyExisted = alreadyExisted;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CommittedDescriptor)) {
         return false;
      } else {
         CommittedDescriptor that = (CommittedDescriptor)other;
         // descriptor must be non-null: equals and hashCode call its methods directly and would
         // throw on null.
         if (!this.descriptor.equals(that.descriptor)) {
            return false;
         } else {
            return this.alreadyExisted == that.alreadyExisted;
         }
      }
   }

   @Override
   public final int hashCode() {
      int descriptorHash = this.descriptor.hashCode();
      // With a descriptor hash of 10, a true flag gives 10 * 31 + 1231 = 1541, since
      // Boolean.hashCode(true) is 1231.
      return descriptorHash * 31 + Boolean.hashCode(this.alreadyExisted);
   }

   @Override
   public final String toString() {
      return "Committed(descriptor=" + this.descriptor + ", alreadyExisted=" + this.alreadyExisted + ')';
   }
}
