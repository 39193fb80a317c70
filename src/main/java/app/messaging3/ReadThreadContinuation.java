/*
 * Suspension frame for MessageHandler.resolveDraftShadow. It keeps the MMS draft and send request
 * across suspension points and re-enters that method when resumed.
 */
package app.messaging3;

import app.messaging2.MessageHandler;
import app.mms2.MmsDraftMessage;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReadThreadContinuation extends ContinuationImpl {
   public MmsDraftMessage attachment;
   public int label;
   public Object result;
   public final MessageHandler owner;
   public DirectMmsSendRequest thread;

   public ReadThreadContinuation(MessageHandler messageHandler, ContinuationImpl completion) {
      super(completion);
      this.owner = messageHandler;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, so the two null arguments are not used.
      this.label |= 1 << 31;
      return this.owner.resolveDraftShadow(null, null, this);
   }
}
