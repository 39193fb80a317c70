package app.composer.image;

public final class StoreOpenContinuation extends W4.c_2 {
   public Object value;
   public int label;
   public final ComposerImageProvider provider;

   public StoreOpenContinuation(ComposerImageProvider provider, W4.c_2 continuation) {
      super(continuation);
      this.provider = provider;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // The sign bit of label marks a resumption, so resolveResult continues with this provider's
      // saved frame.
      return ComposerImageProvider.resolveResult(this.provider, null, null, null, this);
   }
}
