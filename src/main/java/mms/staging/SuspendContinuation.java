package mms.staging;

import mms.store.CompletionListener;

public final class SuspendContinuation extends W4.c_2 {
   public Object first;
   public Object result;
   public int labelState;
   public final CompletionListener owner;

   public SuspendContinuation(CompletionListener owner, W4.c_2 continuation) {
      super(continuation);
      this.owner = owner;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit leaves the low bits of labelState unchanged; process then receives
      // this object, with both other arguments null.
      this.labelState |= Integer.MIN_VALUE;
      return this.owner.process(null, null, this);
   }
}
