/*
 * Suspension frame for PartList.composeMessage. Its typed fields carry the call's locals across
 * suspension points. On resume it re-enters composeMessage with placeholder arguments and this
 * frame.
 */
package app.messaging3;

import app.composer.image.ComposerImageWriteOutput;
import app.composer.image.ImageDescriptor;
import app.composer.image.ProviderBody;
import app.composer.image.ProviderSource;
import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ComposeMessageContinuation extends ContinuationImpl {
   public int label;
   public ProviderSource message;
   public Object result;
   public final PartList owner;
   public ProviderBody draft;
   public ComposerImageWriteOutput recipients;
   public ImageDescriptor thread;

   public ComposeMessageContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // With the sign bit set, composeMessage treats the call as a resume and ignores the five
      // null arguments.
      this.label |= 1 << 31;
      return this.owner.composeMessage(null, null, null, null, null, this);
   }
}
