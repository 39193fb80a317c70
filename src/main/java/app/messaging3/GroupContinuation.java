/*
 * Carries a suspended MessagingHelper.requestToken call, with group and draft fields beside the
 * label and last result.
 */
package app.messaging3;

import app.messaging.MessagingHelper;
import app.composer.image.OutgoingTransferring;

// Saved state for resuming MessagingHelper.requestToken.
public final class GroupContinuation extends W4.c_2 {
   public Object result;
   public int label;
   public ComposerState group;
   public OutgoingTransferring draft;
   public final MessagingHelper host;

   public GroupContinuation(MessagingHelper host, W4.c_2 cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Marks the label's sign bit, then re-enters requestToken with null arguments and this
      // object.
      this.label |= Integer.MIN_VALUE;
      return this.host.requestToken(null, null, this);
   }
}
