/*
 * Suspension frame for PartList.refreshRecipients. It keeps the recipient handle and repository
 * across suspension points and re-enters refreshRecipients with itself on resume.
 */
package app.messaging3;

import app.composer.image.LeaseHandle;
import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RefreshRecipientsContinuation extends ContinuationImpl {
   public int label;
   public LeaseHandle recipient;
   public Object result;
   public final PartList owner;
   public LeaseContext repository;

   public RefreshRecipientsContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The flagged label tells refreshRecipients to restore from this frame, not the nulls.
      this.label |= 1 << 31;
      return this.owner.refreshRecipients(null, null, this);
   }
}
