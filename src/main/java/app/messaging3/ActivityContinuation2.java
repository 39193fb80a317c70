package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;

// Saved state for resuming ConversationActivity.releaseLeaseIfMissing.
public final class ActivityContinuation2 extends W4.c_2 {
   public Object result;
   public int label;
   public DraftHandle draft;
   public ConversationRef message;
   public MessageHandle messageRef;
   public final ConversationActivity activity;

   public ActivityContinuation2(ConversationActivity activity, W4.c_2 cont) {
      super(cont);
      this.activity = activity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the sign bit and keeps label's low bits. The static call passes nulls for the rest,
      // so draft, message and messageRef must hold the state.
      this.label |= Integer.MIN_VALUE;
      return ConversationActivity.releaseLeaseIfMissing(this.activity, null, null, this);
   }
}
