package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;

// Saved state for resuming ConversationActivity.resolveAction.
public final class ActionContinuation2 extends W4.c_2 {
   public Object result;
   public int label;
   public final ConversationActivity activity;

   public ActionContinuation2(ConversationActivity activity, W4.c_2 cont) {
      super(cont);
      this.activity = activity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the sign bit and keeps label's low bits. The static call passes nulls apart from the
      // activity.
      this.label |= Integer.MIN_VALUE;
      return ConversationActivity.resolveAction(this.activity, null, null, null, this);
   }
}
