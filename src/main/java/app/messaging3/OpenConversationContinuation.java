/*
 * Suspension frame for ConversationActivity.persistImageDraft$jennamessages. Its fields keep the
 * body, target, draft item, resend flag and timestamp across suspension points. On resume it
 * re-enters that method on the same activity.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class OpenConversationContinuation extends ContinuationImpl {
   public final ConversationActivity activity;
   public String body;
   public ComposerTarget conversation;
   public ConversationItem draft;
   public boolean isResend;
   public int label;
   public Object result;
   public long timestamp;

   public OpenConversationContinuation(ConversationActivity conversationActivity, Continuation completion) {
      super(completion);
      this.activity = conversationActivity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, so the null, zero and false arguments are ignored.
      this.label |= 1 << 31;
      return this.activity.persistImageDraft$jennamessages(null, null, 0L, null, false, this);
   }
}
