/*
 * On a MediaPlayer error, resets the owning PartList and then runs the FailureRecordAction.
 */
package app.messaging3;

import app.messagerow.PartList;
import android.media.MediaPlayer;
import app.mms.FailureRecordAction;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {

    public final FailureRecordAction callback;

    public final PartList owner;

    public MediaErrorListener(PartList partList, FailureRecordAction failureRecordAction) {
        owner = partList;
        callback = failureRecordAction;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        owner.reset();
        callback.invoke();
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called for it.
        return true;
    }
}
