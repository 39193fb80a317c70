/*
 * Suspension frame for PartList.updateContact. It keeps the contact and repository across
 * suspension points and re-enters updateContact with itself when resumed.
 */
package app.messaging3;

import app.composer.image.ProviderAdopting;
import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class UpdateContactContinuation extends ContinuationImpl {
   public ProviderAdopting contact;
   public int label;
   public Object result;
   public final PartList owner;
   public LeaseContext repository;

   public UpdateContactContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit tells updateContact to restore from this frame, so the two nulls are not
      // read.
      this.label |= 1 << 31;
      return this.owner.updateContact(null, null, this);
   }
}
