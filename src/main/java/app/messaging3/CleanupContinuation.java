/*
 * Suspension frame for PartList.cleanup. It holds the resume value and label, and it re-enters
 * cleanup with itself when resumed.
 */
package app.messaging3;

import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CleanupContinuation extends ContinuationImpl {
   public int label;
   public Object result;
   public final PartList owner;

   public CleanupContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The flagged sign bit tells cleanup to restore from this frame rather than its null
      // argument.
      this.label |= 1 << 31;
      return this.owner.cleanup(null, this);
   }
}
