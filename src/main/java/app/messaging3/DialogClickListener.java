package app.messaging3;

import android.view.View;

import com.lannerix.jennamessages.thread.ConversationActivity;
import D.b_2;
import h.z_2;
import n3.e_2;

public final class DialogClickListener implements View.OnClickListener {
   public final int kind;
   public final e_2 dialog;
   public final ConversationActivity activity;

   public DialogClickListener(e_2 dialog, ConversationActivity activity, int kind) {
      this.kind = kind;
      this.dialog = dialog;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      ConversationActivity activity = this.activity;
      z_2 dialog = this.dialog;
      // Kind 0 picks an image, 1 starts audio recording, and any other value opens the SIM
      // chooser. Every branch dismisses the dialog first.
      switch (this.kind) {
         case 0: {
            int requestCode = ConversationActivity.REQUEST_CODE;
            dialog.dismiss();
            ConversationRef draftKey = activity.currentDraftKey;
            if (draftKey instanceof GroupMms) {
               // A group MMS draft takes a new image only while there is no active load request,
               // composer token or lease. Otherwise it shows a status.
               if (activity.activeLoadRequest == null && activity.composerImageToken == null && activity.composerImageLease == null) {
                  activity.imagePickerTarget = draftKey;
                  activity.imagePicker.a("image/jpeg");
               } else {
                  activity.showStatus(2131886196);
               }
            } else if (draftKey instanceof DirectSms) {
               // A direct SMS draft checks only for a pending file.
               if (activity.pendingFile != null) {
                  activity.showStatus(2131886196);
               } else {
                  activity.imagePickerTarget = draftKey;
                  activity.imagePicker.a("image/jpeg");
               }
            } else if (draftKey != null) {
               throw new Q4.d_2();
            }
            break;
         }
         case 1: {
            int requestCode = ConversationActivity.REQUEST_CODE;
            dialog.dismiss();
            if (activity.audioDraft == null && activity.activeRecorder == null) {
               // Records at once if the permission is granted (0). Otherwise it asks through the
               // launcher.
               if (b_2.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == 0) {
                  activity.startVoiceRecording();
               } else {
                  activity.permissionLauncher.a("android.permission.RECORD_AUDIO");
               }
            } else {
               activity.showStatus(2131886182);
            }
            break;
         }
         default: {
            int requestCode = ConversationActivity.REQUEST_CODE;
            dialog.dismiss();
            activity.showSimChooser(null);
         }
      }
   }
}
