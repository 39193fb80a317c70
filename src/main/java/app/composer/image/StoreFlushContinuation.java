package app.composer.image;

public final class StoreFlushContinuation extends W4.c_2 {
   public Object value;
   public int label;
   public final ImageLeaseStore store;

   public StoreFlushContinuation(ImageLeaseStore store, W4.c_2 continuation) {
      super(continuation);
      this.store = store;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // The sign bit of label marks a resumption, so runGuarded continues with this object's saved
      // state.
      return this.store.runGuarded(null, this);
   }
}
