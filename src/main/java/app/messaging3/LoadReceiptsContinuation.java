/*
 * Suspension frame for PartList.loadReceipts. It saves the thread descriptor across a suspension
 * point and re-enters loadReceipts on resume.
 */
package app.messaging3;

import app.composer.image.ImageDescriptor;
import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadReceiptsContinuation extends ContinuationImpl {
   public int label;
   public Object result;
   public ImageDescriptor thread;
   public final PartList owner;

   public LoadReceiptsContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The flagged label tells loadReceipts this is a resume, so its null argument is a
      // placeholder.
      this.label |= 1 << 31;
      return this.owner.loadReceipts(null, this);
   }
}
