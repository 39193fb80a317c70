/*
 * Suspension frame for PartList.applyDraft. Its fields keep the call's locals across suspension
 * points. On resume it re-enters applyDraft with this frame in place of real arguments.
 */
package app.messaging3;

import app.composer.image.ComposerImageToken;
import app.mms2.ThreadRecipients;
import app.parts.PartList;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ApplyDraftContinuation extends ContinuationImpl {
   public int label;
   public Object result;
   public final PartList owner;
   public Object state;
   public ThreadRecipients message;
   public ComposerImageToken thread;
   public z5.d_2 scope;

   public ApplyDraftContinuation(PartList partList, ContinuationImpl completion) {
      super(completion);
      this.owner = partList;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks the frame as resumed, so applyDraft reads its saved state instead of
      // the null placeholders.
      this.label |= 1 << 31;
      return this.owner.applyDraft(null, null, null, this);
   }
}
