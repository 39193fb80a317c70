/*
 * At playback end, cancels pending progress updates for the owning PartList, reports final values
 * with a false flag to the ThreadFlagListener, then clears the playing id.
 */
package app.messaging3;

import app.messagerow.PartList;
import android.media.MediaPlayer;
import android.os.Handler;
import widget.scrollbar.ProgressRunnable;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {

    public final ThreadFlagListener listener;
    public final PartList owner;

    public MediaCompletionListener(PartList partList, ThreadFlagListener playbackListener) {
        owner = partList;
        listener = playbackListener;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // These casts throw unless handler is a Handler and progressUpdater is a ProgressRunnable.
        Handler handler = (Handler) owner.getHandler();
        ProgressRunnable progressRunnable = (ProgressRunnable) owner.getProgressUpdater();
        handler.removeCallbacks(progressRunnable);
        // Both reported values come from getDuration clamped at zero, so -1 reports 0 and 0.
        int duration = mediaPlayer.getDuration();
        Integer position = duration < 0 ? 0 : duration;
        int total = mediaPlayer.getDuration();
        Integer length = total >= 0 ? total : 0;
        listener.invoke(position, length, Boolean.FALSE);
        // playingId is cleared only after the listener has been told playback stopped.
        owner.setPlayingId(null);
    }
}
