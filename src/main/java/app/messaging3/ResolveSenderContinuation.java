/*
 * Suspension frame for PartList.resolveSender. Its fields hold the text write request and sender
 * across suspension points. On resume it re-enters resolveSender with itself.
 */
package app.messaging3;

import app.composer.image.ComposerSender;
import app.mms2.MmsTextDraftExactWriteRequest;
import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResolveSenderContinuation extends ContinuationImpl {
   public int label;
   public MmsTextDraftExactWriteRequest part;
   public ComposerSender sender;
   public Object result;
   public final PartList owner;

   public ResolveSenderContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks the call as a resume, so the null arguments are placeholders only.
      this.label |= 1 << 31;
      return this.owner.resolveSender(null, null, this);
   }
}
