/*
 * Continuation for ImageLeaseStore.confirmRelease that carries reservation over a suspend; on
 * resumption it records the value, ORs the sign bit into label and calls confirmRelease again.
 */
package app.composer.image;

public final class StoreWriteContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object value;
   public int label;
   public OutgoingReleased reservation;
   public final ImageLeaseStore store;

   public StoreWriteContinuation(ImageLeaseStore store, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.store = store;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      return this.store.confirmRelease(null, this);
   }
}
