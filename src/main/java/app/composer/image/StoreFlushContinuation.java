package app.composer.image;

public final class StoreFlushContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object value;
   public int label;
   public final ImageLeaseStore store;

   public StoreFlushContinuation(ImageLeaseStore store, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.store = store;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // The sign bit of label marks a resumption, so runCommitCheck continues with this object's saved
      // state.
      return this.store.runCommitCheck(null, this);
   }
}
