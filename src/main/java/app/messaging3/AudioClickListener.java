/*
 * Handles a tap on an audio option in a bottom sheet: the sheet always closes first, then the
 * audio picker opens for the stored target unless audio work is already under way.
 */
package app.messaging3;

import android.view.View;

import com.lannerix.jennamessages.R;
import com.lannerix.jennamessages.thread.ConversationActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class AudioClickListener implements View.OnClickListener {
   public final BottomSheetDialog dialog;
   public final ConversationActivity activity;
   public final ComposerTarget message;

   public AudioClickListener(BottomSheetDialog dialog, ConversationActivity activity, ComposerTarget message) {
      this.dialog = dialog;
      this.activity = activity;
      this.message = message;
   }

   @Override
   public final void onClick(View view) {
      this.dialog.dismiss();
      ConversationActivity activity = this.activity;
      // Audio counts as busy when an audio draft exists or a recorder is running. In that case
      // only a status message shows, and the stored picker target is left unchanged.
      if (activity.audioDraft == null && activity.activeRecorder == null) {
         activity.audioPickerTarget = this.message;
         activity.audioPicker.launch("audio/*");
      } else {
         activity.showStatus(R.string.audio_attachment_busy);
      }
   }
}
