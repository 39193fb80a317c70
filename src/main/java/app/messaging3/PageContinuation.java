/*
 * Holds page and draft, alongside the label and last result, across suspensions of
 * resumeLeaseDelivery.
 */
package app.messaging3;

import app.messaging.MessagingHelper;
import app.composer.image.OutgoingTransferring;
import app.draft.DispatchRecord;

// Saved state for resuming MessagingHelper.resumeLeaseDelivery.
public final class PageContinuation extends W4.c_2 {
   public Object result;
   public int label;
   public OutgoingTransferring page;
   public DispatchRecord draft;
   public final MessagingHelper host;

   public PageContinuation(MessagingHelper host, W4.c_2 cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // Three null arguments are passed, which leaves this object as the only source of state on
      // re-entry.
      return this.host.resumeLeaseDelivery(null, null, null, this);
   }
}
