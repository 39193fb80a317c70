/*
 * Suspension frame for PartList.forwardMessage. Its fields hold the draft, recipients, message and
 * repository across suspension points. On resume it calls forwardMessage again, passing only this
 * frame as real data.
 */
package app.messaging3;

import app.composer.image.ComposerImageWriteOutput;
import app.composer.image.ProviderBody;
import app.composer.image.ProviderSource;
import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ForwardMessageContinuation extends ContinuationImpl {
   public ProviderBody draft;
   public int label;
   public ComposerImageWriteOutput recipients;
   public Object result;
   public final PartList owner;
   public ProviderSource message;
   public LeaseContext repository;

   public ForwardMessageContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, so the two null arguments are not read.
      this.label |= 1 << 31;
      return this.owner.forwardMessage(null, null, this);
   }
}
