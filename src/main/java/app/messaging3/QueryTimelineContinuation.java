/*
 * Suspension frame for the static ConversationActivity.runSendDraft. It saves the message id
 * across suspension points and re-enters runSendDraft with the same activity on resume.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class QueryTimelineContinuation extends ContinuationImpl {
   public final ConversationActivity activity;
   public int label;
   public long messageId;
   public Object result;

   public QueryTimelineContinuation(ConversationActivity conversationActivity, ContinuationImpl completion) {
      super(completion);
      this.activity = conversationActivity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // With the sign bit set, runSendDraft ignores the null, false and zero placeholders.
      this.label |= 1 << 31;
      return ConversationActivity.runSendDraft(this.activity, null, false, 0L, 0L, this);
   }
}
