package app.composer.image;

public final class StoreReadContinuation extends W4.c_2 {
   public byte[] bytes;
   public Object value;
   public int label;
   public BlobCommitted committed;
   public final ImageLeaseStore store;

   public StoreReadContinuation(ImageLeaseStore store, W4.c_2 continuation) {
      super(continuation);
      this.store = store;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // Marks a resumption through the sign bit of label. confirmTransition then resumes using
      // bytes and committed saved here.
      return ImageLeaseStore.confirmTransition(this.store, null, null, this);
   }
}
