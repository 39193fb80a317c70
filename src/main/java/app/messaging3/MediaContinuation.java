package app.messaging3;

import app.messaging.MessagingHelper;

// Saved state for resuming MessagingHelper.reconcileOutgoing.
public final class MediaContinuation extends W4.c_2 {
   public Object source;
   public Object media;
   public Object uri;
   public Object mimeType;
   public Object result;
   public int flags;
   public final MessagingHelper host;

   public MediaContinuation(MessagingHelper host, W4.c_2 cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the sign bit of flags and keeps its low bits. Re-entry passes nulls, so source,
      // media, uri and mimeType carry the state.
      this.flags |= Integer.MIN_VALUE;
      return this.host.reconcileOutgoing(null, null, null, this);
   }
}
