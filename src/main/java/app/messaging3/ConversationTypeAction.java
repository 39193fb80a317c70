package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;

public final class ConversationTypeAction implements f5.l_2 {
   public final ConversationRef message;
   public final ConversationActivity activity;
   public final String threadId;

   public ConversationTypeAction(ConversationRef message, ConversationActivity activity, String threadId) {
      this.message = message;
      this.activity = activity;
      this.threadId = threadId;
   }

   @Override
   public final Object invoke(Object value) {
      int choice = (Integer)value;
      int requestCode = ConversationActivity.REQUEST_CODE;
      ConversationRef message = this.message;
      // Both message kinds send the same way. Any other ConversationRef type throws, and nothing
      // is sent.
      if (message instanceof DirectSms) {
         this.activity.sendMessage(message, this.threadId, choice);
      } else {
         if (!(message instanceof GroupMms)) {
            throw new Q4.d_2();
         }

         this.activity.sendMessage(message, this.threadId, choice);
      }

      return Q4.y_2.a;
   }
}
