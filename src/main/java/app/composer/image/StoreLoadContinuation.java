/*
 * Saved state for ComposerImageProvider.openImage; invokeSuspend keeps the resumed value, flags
 * label with its sign bit and re-enters openImage with three nulls and this frame.
 */
package app.composer.image;

public final class StoreLoadContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
   public Object value;
   public int label;
   public final ComposerImageProvider provider;

   public StoreLoadContinuation(ComposerImageProvider provider, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
      super(continuation);
      this.provider = provider;
   }

   @Override
   public final Object invokeSuspend(Object $result) {
      this.value = $result;
      this.label |= Integer.MIN_VALUE;
      return this.provider.openImage(null, null, null, this);
   }
}
