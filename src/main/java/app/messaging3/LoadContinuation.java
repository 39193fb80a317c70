package app.messaging3;

import app.messaging.MessagingHelper;

// Saved state for resuming MessagingHelper.obtainLease.
public final class LoadContinuation extends W4.c_2 {
   public Object result;
   public int label;
   public Object arg0;
   public Object arg1;
   public Object arg2;
   public Object arg3;
   public int savedInt;
   public long timestamp;
   public final MessagingHelper host;

   public LoadContinuation(MessagingHelper host, W4.c_2 cont) {
      super(cont);
      this.host = host;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Sets the sign bit and keeps the low bits of label. Re-entry passes only nulls and zero, so
      // resume state must sit in these fields.
      this.label |= Integer.MIN_VALUE;
      return this.host.obtainLease(null, null, null, 0, 0L, this);
   }
}
