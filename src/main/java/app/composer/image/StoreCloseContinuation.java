package app.composer.image;

public final class StoreCloseContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object value;
   public int label;
   public final LeaseReleaser releaser;

   public StoreCloseContinuation(LeaseReleaser releaser, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.releaser = releaser;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // The sign bit of label marks a resumption, so saveImage continues with this object's saved
      // state.
      return this.releaser.saveImage(null, null, this);
   }
}
