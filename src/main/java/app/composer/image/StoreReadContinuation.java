/*
 * Suspension frame for confirmTransition$jennamessages that keeps bytes and committed across a
 * suspend; on resumption it saves the value, sets label's sign bit and calls back in with itself.
 */
package app.composer.image;

public final class StoreReadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public byte[] bytes;
   public Object value;
   public int label;
   public BlobCommitted committed;
   public final ImageLeaseStore store;

   public StoreReadContinuation(ImageLeaseStore store, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.store = store;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      return this.store.confirmTransition$jennamessages(null, null, this);
   }
}
