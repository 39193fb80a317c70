package mms.staging;

import android.media.MediaRecorder;
import kotlin.jvm.functions.Function0;

public final class RecordingInfoListener implements MediaRecorder.OnInfoListener {
   public final Function0<?> callback;

   public RecordingInfoListener(Function0<?> callback) {
      super();
      this.callback = callback;
   }

   @Override
   public final void onInfo(MediaRecorder mr, int what, int extra) {
      // 800: MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
      if (what == 800) {
         // The callback's return value is discarded.
         this.callback.invoke();
      }
   }
}
