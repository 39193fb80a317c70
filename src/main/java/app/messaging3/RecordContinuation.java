/*
 * Carries context and draft fields, plus the label and result, across suspensions of
 * MessagingHelper.handleRetry.
 */
package app.messaging3;

import app.composer.image.OutgoingTransferring;
import app.messaging.MessagingHelper;

// Saved state for resuming MessagingHelper.handleRetry.
public final class RecordContinuation extends W4.c_2 {
   public Object result;
   public int label;
   public ComposerState context;
   public OutgoingTransferring draft;
   public final MessagingHelper host;

   public RecordContinuation(MessagingHelper host, W4.c_2 cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets bit 31 and keeps the rest, so label 3 becomes 0x80000003, then calls handleRetry with
      // two nulls and this object.
      this.label |= Integer.MIN_VALUE;
      return this.host.handleRetry(null, null, this);
   }
}
