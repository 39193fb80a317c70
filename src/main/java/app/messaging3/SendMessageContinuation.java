package app.messaging3;

import app.mms2.MmsDraftMessage;
import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Frame for ConversationActivity.loadGroupDraft. Its fields keep locals such as timestamp and
 * isResend alive across suspension points.
 */
public final class SendMessageContinuation extends ContinuationImpl {
   public final ConversationActivity activity;
   public MmsDraftMessage attachment;
   public ComposerTarget conversation;
   public boolean isResend;
   public int label;
   public Object result;
   public Editable2 request;
   public Object state;
   public long timestamp;

   public SendMessageContinuation(ConversationActivity conversationActivity, Continuation completion) {
      super(completion);
      this.activity = conversationActivity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit flags a resume, so loadGroupDraft takes its state from these fields, not the
      // null and zero arguments.
      this.label |= 1 << 31;
      return this.activity.loadGroupDraft$jennamessages(null, false, 0L, null, this);
   }
}
