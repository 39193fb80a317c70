/*
 * Serves two click actions chosen by kind. Kind 0 retries an SMS by handing the message's provider
 * id to the view holder's retry callback. Any other kind opens the MMS image viewer for a part
 * URI.
 */
package app.messaging3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lannerix.jennamessages.mms.ui.MmsImageViewerActivity;

public final class ClickHandler implements View.OnClickListener {
   public final int kind;
   public final Object first;
   public final Object second;

   public ClickHandler(int kind, Object first, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void onClick(View view) {
      switch (this.kind) {
         case 0:
            // first and second are cast according to kind, so a mismatch between kind and the
            // stored objects throws ClassCastException.
            AudioMessageViewHolder holder = (AudioMessageViewHolder)this.first;
            Long messageId = ((UnifiedTimelineMessage)this.second).getId().providerId;
            holder.getOnRetrySmsMessage().invoke(messageId);
            return;
         default:
            Context context = (Context)this.first;
            Uri uri = (Uri)this.second;
            // The URI is passed as a string under "part_uri", and the viewer starts from the given
            // context.
            Intent intent = new Intent(context, MmsImageViewerActivity.class);
            intent.putExtra("part_uri", uri.toString());
            context.startActivity(intent);
      }
   }
}
