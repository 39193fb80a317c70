package app.messaging3;

import android.view.View;

import com.lannerix.jennamessages.thread.ConversationActivity;
import n3.e_2;

public final class AudioClickListener implements View.OnClickListener {
   public final e_2 dialog;
   public final ConversationActivity activity;
   public final ConversationRef message;

   public AudioClickListener(e_2 dialog, ConversationActivity activity, ConversationRef message) {
      this.dialog = dialog;
      this.activity = activity;
      this.message = message;
   }

   @Override
   public final void onClick(View view) {
      int requestCode = ConversationActivity.REQUEST_CODE;
      this.dialog.dismiss();
      ConversationActivity activity = this.activity;
      // Only one audio draft or recorder at a time. If one exists, a status is shown and the
      // picker target stays unchanged. The target is set before the picker opens.
      if (activity.audioDraft == null && activity.activeRecorder == null) {
         activity.audioPickerTarget = this.message;
         activity.audioPicker.a("audio/*");
      } else {
         activity.showStatus(2131886182);
      }
   }
}
