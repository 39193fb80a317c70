/*
 * Handles taps on a row's play button. A tap on a part other than the one loaded resets the
 * playback state and begins an asynchronous prepare of a new MediaPlayer. A tap on the part
 * already loaded toggles between pause and resume. A failure during setup releases the player,
 * resets the state and runs the failure action.
 */
package app.messaging3

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import app.mms.FailureRecordAction

class AudioPlayClickListener(
    private val holder: AudioMessageViewHolder,
    private val context: Context,
    private val threadId: Long,
    private val mediaUri: Uri,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val playbackListener = ThreadFlagListener(holder, threadId)
        val failAction = FailureRecordAction(holder, threadId, context, 2)

        val state = holder.audioPlayback
        // The listener moves to this holder before either branch runs.
        state.listener = playbackListener

        val current = state.playingId
        if (current == null || current != threadId) {
            state.reset()

            var mp: MediaPlayer? = null
            try {
                mp = MediaPlayer()

                mp.setOnPreparedListener(MediaPrepareListener(state, threadId))
                mp.setOnCompletionListener(MediaCompletionListener(state, playbackListener))
                mp.setOnErrorListener(MediaErrorListener(state, failAction))
                mp.setDataSource(context, mediaUri)
                mp.prepareAsync()
                // The player is stored only after every setup call succeeded, so a throwing setup
                // leaves nothing half-built in the state.
                state.player = mp
            } catch (e: Exception) {
                // mp is still null if the constructor itself threw.
                mp?.release()
                state.reset()
                failAction()
            }
            return
        }

        // Same item tapped again: toggle between pause and resume
        val player = state.player ?: return
        val playing = player.isPlaying
        val handler = state.handler
        val progressUpdater = state.progressUpdater
        if (playing) {
            player.pause()
            handler.removeCallbacks(progressUpdater)
            // After pausing, the progress updates stop and the row is redrawn once in its paused
            // state.
            playbackListener.invoke(player.currentPosition, player.duration.coerceAtLeast(0), false)
            return
        }
        player.start()
        // Resuming re-posts the progress updater that the pause removed.
        handler.post(progressUpdater)
    }
}
