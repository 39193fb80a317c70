package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;

// Saved state for resuming ConversationActivity.resolveComposerBody.
public final class ActionContinuation2 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object result;
   public int label;
   public final ConversationActivity activity;

   public ActionContinuation2(ConversationActivity activity, kotlin.coroutines.Continuation cont) {
      super(cont);
      this.activity = activity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the sign bit and keeps label's low bits. The call passes nulls.
      this.label |= Integer.MIN_VALUE;
      return this.activity.resolveComposerBody$jennamessages(null, null, null, this);
   }
}
