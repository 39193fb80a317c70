/*
 * Suspension frame for ConversationActivity.completeMmsSend$jennamessages. Its fields keep the
 * draft, request, flags, timestamp and thread id across suspension points. On resume it re-enters
 * that method on the same activity.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConversationEnterContinuation extends ContinuationImpl {
   public final ConversationActivity activity;
   public DirectSms draft;
   public int label;
   public Object result;
   public Editable2 request;
   public boolean hasSubject;
   public boolean isFromUser;
   public boolean isGroup;
   public long timestamp;
   public long threadId;

   public ConversationEnterContinuation(ConversationActivity conversationActivity, Continuation completion) {
      super(completion);
      this.activity = conversationActivity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, so the null, false and zero arguments are placeholders only.
      this.label |= 1 << 31;
      return this.activity.completeMmsSend$jennamessages(null, false, 0L, this);
   }
}
