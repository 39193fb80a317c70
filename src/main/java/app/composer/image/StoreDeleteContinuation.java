/*
 * Resume frame for ImageLeaseStore.runSafely: on resumption it stores the result, sets label's top
 * bit and calls runSafely again with null and itself.
 */
package app.composer.image;

public final class StoreDeleteContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object value;
   public int label;
   public final ImageLeaseStore store;

   public StoreDeleteContinuation(ImageLeaseStore store, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.store = store;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      return this.store.runSafely(null, this);
   }
}
