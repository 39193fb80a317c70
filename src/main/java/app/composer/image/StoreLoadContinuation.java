package app.composer.image;

public final class StoreLoadContinuation extends W4.c_2 {
   public Object value;
   public int label;
   public final ComposerImageProvider provider;

   public StoreLoadContinuation(ComposerImageProvider provider, W4.c_2 continuation) {
      super(continuation);
      this.provider = provider;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      // The sign bit of label marks a resumption, so openImage continues with this provider's
      // saved frame.
      return this.provider.openImage(null, null, null, this);
   }
}
