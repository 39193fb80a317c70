package app.composer.image;

public final class StoreOpenContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object value;
   public int label;
   public final ComposerImageProvider provider;

   public StoreOpenContinuation(ComposerImageProvider provider, kotlin.coroutines.Continuation continuation) {
      super(continuation);
      this.provider = provider;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // The sign bit of label marks a resumption, so commit continues with this provider's
      // saved frame.
      return this.provider.commit$jennamessages(null, null, null, this);
   }
}
