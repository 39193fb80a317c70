/*
 * Handles three rows of a bottom sheet by kind: 0 picks a JPEG image, 1 records voice, and any
 * other value opens the SIM chooser. Each branch closes the sheet first, then checks the
 * activity's busy state before starting anything.
 */
package app.messaging3;

import android.view.View;

import com.lannerix.jennamessages.R;
import com.lannerix.jennamessages.thread.ConversationActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DialogClickListener implements View.OnClickListener {
   public final int kind;
   public final BottomSheetDialog dialog;
   public final ConversationActivity activity;

   public DialogClickListener(BottomSheetDialog dialog, ConversationActivity activity, int kind) {
      this.kind = kind;
      this.dialog = dialog;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      ConversationActivity activity = this.activity;
      BottomSheetDialog dialog = this.dialog;
      switch (this.kind) {
         case 0: {
            dialog.dismiss();
            ComposerTarget draftKey = activity.currentDraftKey;
            // Group MMS counts as busy while a load request, image token or image lease exists.
            // Direct SMS counts as busy only while a pending file exists. With no draft key
            // nothing starts, and any other target type throws.
            if (draftKey instanceof GroupMms) {
               if (activity.activeLoadRequest == null && activity.composerImageToken == null && activity.composerImageLease == null) {
                  // The target is recorded on the activity before the picker launches.
                  activity.imagePickerTarget = draftKey;
                  activity.imagePicker.launch("image/jpeg");
               } else {
                  activity.showStatus(R.string.image_attachment_busy);
               }
            } else if (draftKey instanceof DirectSms) {
               if (activity.pendingFile != null) {
                  activity.showStatus(R.string.image_attachment_busy);
               } else {
                  activity.imagePickerTarget = draftKey;
                  activity.imagePicker.launch("image/jpeg");
               }
            } else if (draftKey != null) {
               throw new kotlin.NoWhenBranchMatchedException();
            }
            break;
         }
         case 1: {
            dialog.dismiss();
            if (activity.audioDraft == null && activity.activeRecorder == null) {
               // 0 is PERMISSION_GRANTED. Without the grant, the launcher asks for RECORD_AUDIO
               // instead of recording.
               if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == 0) {
                  activity.startVoiceRecording();
               } else {
                  activity.permissionLauncher.launch("android.permission.RECORD_AUDIO");
               }
            } else {
               activity.showStatus(R.string.audio_attachment_busy);
            }
            break;
         }
         default: {
            dialog.dismiss();
            activity.showSimChooser(null);
         }
      }
   }
}
