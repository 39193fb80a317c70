/*
 * Suspension frame for ConversationActivity.persistDraft$jennamessages. Its fields keep the body,
 * target, resend flag and timestamp across suspension points. When resumed it calls that method
 * again with this frame.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProcessIncomingContinuation extends ContinuationImpl {
   public final ConversationActivity activity;
   public String body;
   public ComposerTarget conversation;
   public boolean isResend;
   public int label;
   public Object result;
   public long timestamp;

   public ProcessIncomingContinuation(ConversationActivity conversationActivity, Continuation completion) {
      super(completion);
      this.activity = conversationActivity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit tells persistDraft to restore state from this frame rather than the
      // placeholder arguments.
      this.label |= 1 << 31;
      return this.activity.persistDraft$jennamessages(null, null, 0L, false, this);
   }
}
