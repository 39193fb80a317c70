package app.messagerow

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import widget.scrollbar.ProgressRunnable

/**
 * The one audio player the timeline's message rows share: the message playing, its player and the
 * runnable that reports progress while it plays.
 */
class PartList {
    var playingId: Long? = null
    var player: MediaPlayer? = null
    var listener: Any? = null
    val handler = Handler(Looper.getMainLooper())
    val progressUpdater = ProgressRunnable(this)

    /** Stops and frees the current player; nothing is playing afterwards. */
    fun reset() {
        handler.removeCallbacks(progressUpdater)
        player?.release()
        player = null
        playingId = null
    }

    fun release() {
        reset()
        listener = null
    }
}
