package app.messaging3;

import app.messagerow.PartList;
import android.media.MediaPlayer;
import android.os.Handler;
import widget.scrollbar.ProgressRunnable;

public final class MediaPrepareListener implements MediaPlayer.OnPreparedListener {

    public final long timestamp;

    public final PartList owner;

    public MediaPrepareListener(PartList partList, long timestamp) {
        owner = partList;
        this.timestamp = timestamp;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // playingId is set before playback starts and before progress updates are posted. handler
        // and progressUpdater must hold those types, or the casts throw.
        Long activeId = timestamp;
        owner.setPlayingId(activeId);
        mediaPlayer.start();
        Handler handler = (Handler) owner.getHandler();
        ProgressRunnable progressRunnable = (ProgressRunnable) owner.getProgressUpdater();
        handler.post(progressRunnable);
    }
}
