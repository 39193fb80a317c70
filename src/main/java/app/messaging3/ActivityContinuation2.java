package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;

// Saved state for resuming ConversationActivity.releaseLeaseIfMissing.
public final class ActivityContinuation2 extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object result;
   public int label;
   public ThreadPair draft;
   public ComposerTarget message;
   public GroupMmsComposerLeaseTarget messageRef;
   public final ConversationActivity activity;

   public ActivityContinuation2(ConversationActivity activity, kotlin.coroutines.Continuation cont) {
      super(cont);
      this.activity = activity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the sign bit and keeps label's low bits. The call passes nulls for the rest,
      // so draft, message and messageRef must hold the state.
      this.label |= Integer.MIN_VALUE;
      return this.activity.releaseLeaseIfMissing$jennamessages(null, null, this);
   }
}
