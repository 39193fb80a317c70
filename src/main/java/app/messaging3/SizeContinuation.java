/*
 * Keeps a window, a size and the label across suspensions of PruneReport.markThreadRead.
 */
package app.messaging3;

import app.sms.DraftResult;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Saved state for resuming ConversationRepository.markThreadRead.
public final class SizeContinuation extends ContinuationImpl {
   public Object result;
   public int label;
   public DraftResult window;
   public long size;
   public final PruneReport host;

   public SizeContinuation(PruneReport host, ContinuationImpl cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // Re-enters markThreadRead with 0L and this object once the label's sign bit is set.
      return this.host.markThreadRead(0L, this);
   }
}
