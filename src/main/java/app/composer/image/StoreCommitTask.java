/*
 * One-argument coroutine body that commits a blob to ImageLeaseStore. It takes the reservation and
 * descriptor out of the BlobCommitted, wraps them with the provider body, source, write output and
 * the PRIVATE_BLOB kind in a ProviderAdopting, and returns whatever commitBlob returns.
 */
package app.composer.image;

public final class StoreCommitTask extends W4.i implements f5.l_2 {
   public final BlobCommitted committed;
   public final ProviderBody body;
   public final ProviderSource source;
   public final ComposerImageWriteOutput output;
   public final ImageLeaseStore store;

   public StoreCommitTask(BlobCommitted committed, ProviderBody body, ProviderSource source, ComposerImageWriteOutput output, ImageLeaseStore store, U4.d_2 completion) {
      super(1, completion);
      this.committed = committed;
      this.body = body;
      this.source = source;
      this.output = output;
      this.store = store;
   }

   @Override
   public final U4.d_2 create(U4.d_2 completion) {
      // Rebuilt for every run with the same five inputs and only a new completion.
      return new StoreCommitTask(this.committed, this.body, this.source, this.output, this.store, completion);
   }

   @Override
   public final Object invoke(Object p1) {
      return ((StoreCommitTask)this.create((U4.d_2) p1)).invokeSuspend(Q4.y_2.a);
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      V4.a_2 suspended = V4.a_2.COROUTINE_SUSPENDED;
      l4.u0.y0($result);
      BlobCommitted committed = this.committed;
      LeaseReservation reservation = committed.reservation;
      ImageDescriptor descriptor = committed.descriptor;
      // The kind is fixed here, so every blob committed through this task is marked PRIVATE_BLOB.
      BlobKind kind = BlobKind.PRIVATE_BLOB;
      ProviderAdopting adopting = new ProviderAdopting(reservation, descriptor, this.body, this.source, kind, this.output);
      return ImageLeaseStore.commitBlob(this.store, committed, adopting);
   }
}
