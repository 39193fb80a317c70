/*
 * Suspended-call record for MessagingHelper.fetchTarget that keeps only the label and last result.
 */
package app.messaging3;

import app.messaging.MessagingHelper;

// Saved state for resuming MessagingHelper.fetchTarget.
public final class ItemContinuation extends W4.c_2 {
   public Object result;
   public int label;
   public final MessagingHelper host;

   public ItemContinuation(MessagingHelper host, W4.c_2 cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // Re-enters fetchTarget with a null argument and this object after setting the label's sign
      // bit.
      return this.host.fetchTarget(null, this);
   }
}
