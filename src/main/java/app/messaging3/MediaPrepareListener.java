package app.messaging3;

import app.parts.PartList;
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
        // activeId is set before playback starts and before progress updates are posted. handler
        // and progressRunnable must hold those types, or the casts throw.
        Long activeId = timestamp;
        owner.activeId = activeId;
        mediaPlayer.start();
        Handler handler = (Handler) owner.handler;
        ProgressRunnable progressRunnable = (ProgressRunnable) owner.progressRunnable;
        handler.post(progressRunnable);
    }
}
