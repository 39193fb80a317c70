package app.messaging3;

import app.parts.PartList;
import android.media.MediaPlayer;
import android.os.Handler;
import widget.scrollbar.ProgressRunnable;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {

    public final PlaybackListener listener;
    public final PartList owner;

    public MediaCompletionListener(PartList partList, PlaybackListener playbackListener) {
        owner = partList;
        listener = playbackListener;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        Handler handler = (Handler) owner.handler;
        ProgressRunnable progressRunnable = (ProgressRunnable) owner.progressRunnable;
        // Removed first so no queued progress tick runs after this final update.
        handler.removeCallbacks(progressRunnable);
        int duration = mediaPlayer.getDuration();
        // getDuration returns -1 when the duration is unknown, so negative values are reported as
        // 0.
        Integer position = duration < 0 ? 0 : duration;
        int total = mediaPlayer.getDuration();
        Integer length = total >= 0 ? total : 0;
        listener.onPlaybackUpdate(position, length, Boolean.FALSE);
        // activeId is cleared only after the listener has been told playback stopped.
        owner.activeId = null;
    }
}
