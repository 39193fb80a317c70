/*
 * Suspension frame for PartList.syncMessages. It saves the repository across suspension points and
 * calls syncMessages again with itself on resume.
 */
package app.messaging3;

import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SyncMessagesContinuation extends ContinuationImpl {
   public int label;
   public Object result;
   public final PartList owner;
   public LeaseContext repository;

   public SyncMessagesContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The top bit of label marks this as a resume instead of a fresh call.
      this.label |= 1 << 31;
      return this.owner.syncMessages(null, null, this);
   }
}
