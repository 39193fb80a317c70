/*
 * Suspension frame for MessageHandler.resolveDraftState. It stores the resume value and label,
 * then re-enters that method with itself.
 */
package app.messaging3;

import app.messaging2.MessageHandler;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadTimelineContinuation extends ContinuationImpl {
   public int label;
   public Object result;
   public final MessageHandler owner;

   public LoadTimelineContinuation(MessageHandler messageHandler, ContinuationImpl completion) {
      super(completion);
      this.owner = messageHandler;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks this call as a resume instead of a fresh invocation.
      this.label |= 1 << 31;
      return this.owner.resolveDraftState(null, this);
   }
}
