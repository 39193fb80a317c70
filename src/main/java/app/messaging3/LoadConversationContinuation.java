/*
 * Suspension frame for PartList.loadConversation. It keeps the repository across suspension points
 * and re-enters loadConversation with itself when resumed.
 */
package app.messaging3;

import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadConversationContinuation extends ContinuationImpl {
   public int label;
   public Object result;
   public final PartList owner;
   public LeaseContext repository;

   public LoadConversationContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // With the top bit set, loadConversation restores from this frame and ignores the four
      // nulls.
      this.label |= 1 << 31;
      return this.owner.loadConversation(null, null, null, null, this);
   }
}
