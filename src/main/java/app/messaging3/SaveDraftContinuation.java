/*
 * Suspension frame for MessageHandler.composeMms. It keeps the draft, state and MMS attachment
 * across suspension points and re-enters composeMms with itself on resume.
 */
package app.messaging3;

import app.messaging2.MessageHandler;
import app.mms2.MmsDraftMessage;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SaveDraftContinuation extends ContinuationImpl {
   public Object draft;
   public int label;
   public Object result;
   public final MessageHandler owner;
   public Object state;
   public MmsDraftMessage attachment;

   public SaveDraftContinuation(MessageHandler messageHandler, ContinuationImpl completion) {
      super(completion);
      this.owner = messageHandler;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // With the sign bit set, composeMms restores from this frame rather than the null argument.
      this.label |= 1 << 31;
      return this.owner.composeMms(null, this);
   }
}
