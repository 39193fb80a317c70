/*
 * Suspension frame for PartList.fetchAttachments. Two general slots, first and second, keep values
 * across suspension points. On resume it re-enters fetchAttachments with itself.
 */
package app.messaging3;

import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchAttachmentsContinuation extends ContinuationImpl {
   public Object first;
   public int label;
   public Object result;
   public Object second;
   public final PartList owner;

   public FetchAttachmentsContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the top bit of label lets fetchAttachments tell a resume from a fresh call.
      this.label |= 1 << 31;
      return this.owner.fetchAttachments(null, null, this);
   }
}
