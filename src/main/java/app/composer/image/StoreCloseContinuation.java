package app.composer.image;

public final class StoreCloseContinuation extends W4.c_2 {
   public Object value;
   public int label;
   public final LeaseReleaser releaser;

   public StoreCloseContinuation(LeaseReleaser releaser, W4.c_2 continuation) {
      super(continuation);
      this.releaser = releaser;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // The sign bit of label marks a resumption, so execute continues with this object's saved
      // state.
      return this.releaser.execute(null, null, this);
   }
}
