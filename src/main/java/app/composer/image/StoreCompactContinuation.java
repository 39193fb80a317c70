package app.composer.image;

import java.util.LinkedHashMap;

public final class StoreCompactContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public LeaseOwnerKey leaseKey;
   public LeaseOwnerKey otherLeaseKey;
   public Object value;
   public int label;
   public OutgoingReleased reservation;
   public OutgoingTransferred transferred;
   public LinkedHashMap records;
   public final ImageLeaseStore store;

   public StoreCompactContinuation(ImageLeaseStore store, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.store = store;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // Marks a resumption through label's sign bit. releaseOutgoing continues from the saved lease
      // keys, reservation, transfer and records.
      return this.store.releaseOutgoing$jennamessages(null, null, this);
   }
}
