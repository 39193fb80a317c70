/*
 * Seeks the loaded player to the bar's position when the user lets go of the seek bar. It does
 * this only if this row's part is the one loaded, so dragging another row's bar changes nothing.
 */
package app.messaging3

import android.widget.SeekBar

class PlaybackSeekListener(
    private val holder: AudioMessageViewHolder,
    private val threadId: Long,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val pos = seekBar.progress
        val state = holder.audioPlayback
        val current = state.playingId

        if (current != null && current == threadId) {
            state.player?.seekTo(pos)
        }
    }
}
