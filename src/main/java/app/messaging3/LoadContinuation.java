/*
 * Keeps a suspended obtainLease call of the coordinator resumable. Four object slots, an int and a
 * long sit beside the label and result.
 */
package app.messaging3;

import outgoing.GroupMmsComposerImageOutgoingCoordinator;

// Saved state for resuming GroupMmsComposerImageOutgoingCoordinator.obtainLease.
public final class LoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object result;
   public int label;
   public Object arg0;
   public Object arg1;
   public Object arg2;
   public Object arg3;
   public int savedInt;
   public long timestamp;
   public final GroupMmsComposerImageOutgoingCoordinator host;

   public LoadContinuation(GroupMmsComposerImageOutgoingCoordinator host, kotlin.coroutines.Continuation cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // The call passes null, null, null, 0 and 0L, so on resumption this object is the only real
      // input.
      return this.host.obtainLease$jennamessages(null, null, null, 0, 0L, this);
   }
}
