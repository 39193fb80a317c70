/*
 * Keeps a suspended reconcileOutgoing call of the coordinator resumable, with source, media, uri
 * and mimeType slots typed as Object.
 */
package app.messaging3;

import outgoing.GroupMmsComposerImageOutgoingCoordinator;

// Saved state for resuming GroupMmsComposerImageOutgoingCoordinator.reconcileOutgoing.
public final class MediaContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object source;
   public Object media;
   public Object uri;
   public Object mimeType;
   public Object result;
   public int flags;
   public final GroupMmsComposerImageOutgoingCoordinator host;

   public MediaContinuation(GroupMmsComposerImageOutgoingCoordinator host, kotlin.coroutines.Continuation cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.flags |= Integer.MIN_VALUE;
      // After setting bit 31 of flags, so that flags 1 becomes 0x80000001, it re-enters
      // reconcileOutgoing with three nulls and this object.
      return this.host.reconcileOutgoing$jennamessages(null, null, null, this);
   }
}
