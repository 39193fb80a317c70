/*
 * Relays a cancellation signal to one of two callback types by setting that callback's cancelled
 * flag, with the construction-time integer choosing the cast.
 */
package mms.staging;

import android.os.CancellationSignal;
import android.os.ProxyFileDescriptorCallback;

public final class CallbackCancelListener implements CancellationSignal.OnCancelListener {
   public final int switchingField;
   public final ProxyFileDescriptorCallback callback;

   public CallbackCancelListener(ProxyFileDescriptorCallback callback, int which) {
      super();
      this.switchingField = which;
      this.callback = callback;
   }

   @Override
   public final void onCancel() {
      // Any value other than 0 means a read callback, so the integer and callback must be paired
      // or cancelling throws ClassCastException.
      switch (this.switchingField) {
         case 0:
            ((StagedWriteCallback)this.callback).cancelled.set(true);
            break;
         default:
            ((StagedReadCallback)this.callback).cancelled.set(true);
      }
   }
}
