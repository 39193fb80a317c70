/*
 * Carries a video field, plus the label and last result, across suspensions of
 * MessagingHelper.finishDeferred.
 */
package app.messaging3;

import app.composer.image.OutgoingTransferred;
import app.messaging.MessagingHelper;

// Saved state for resuming MessagingHelper.finishDeferred.
public final class VideoContinuation extends W4.c_2 {
   public Object result;
   public int label;
   public OutgoingTransferred video;
   public final MessagingHelper host;

   public VideoContinuation(MessagingHelper host, W4.c_2 cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // After marking the label's sign bit, re-enters finishDeferred with a null argument and this
      // object.
      return this.host.finishDeferred(null, this);
   }
}
