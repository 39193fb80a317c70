/*
 * Adapts a numeric choice into a send call. The boxed value is unboxed and passed, with the stored
 * target and thread id, to the activity's sendMessage, and Unit is returned.
 */
package app.messaging3;

import com.lannerix.jennamessages.thread.ConversationActivity;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ConversationTypeAction implements Function1<Object, Object> {
   public final ComposerTarget message;
   public final ConversationActivity activity;
   public final String threadId;

   public ConversationTypeAction(ComposerTarget message, ConversationActivity activity, String threadId) {
      this.message = message;
      this.activity = activity;
      this.threadId = threadId;
   }

   @Override
   public final Object invoke(Object value) {
      // A null or non-Integer value throws before anything is sent.
      int choice = (Integer)value;
      ComposerTarget message = this.message;
      // Both message kinds send the same way. Any other ComposerTarget type throws, and nothing
      // is sent.
      if (message instanceof DirectSms) {
         this.activity.sendMessage(message, this.threadId, choice);
      } else {
         // A null target also lands here, since instanceof is false for null, and throws.
         if (!(message instanceof GroupMms)) {
            throw new NoWhenBranchMatchedException();
         }

         this.activity.sendMessage(message, this.threadId, choice);
      }

      return Unit.INSTANCE;
   }
}
