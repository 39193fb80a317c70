/*
 * Suspension frame for ConversationActivity.persistTextDraft$jennamessages. It keeps the body,
 * draft, resend flag and timestamp across suspension points and re-enters that method when
 * resumed.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SyncAttachmentsContinuation extends ContinuationImpl {
   public final ConversationActivity activity;
   public String body;
   public DirectSms draft;
   public boolean isResend;
   public int label;
   public Object result;
   public long timestamp;

   public SyncAttachmentsContinuation(ConversationActivity conversationActivity, Continuation completion) {
      super(completion);
      this.activity = conversationActivity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, so the null, zero and false arguments are not read.
      this.label |= 1 << 31;
      return this.activity.persistTextDraft$jennamessages(null, null, 0L, false, this);
   }
}
