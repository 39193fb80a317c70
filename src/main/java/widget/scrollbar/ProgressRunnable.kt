package widget.scrollbar

import app.messagerow.PartList

/**
 * Reports the shared player's position to its listener while it plays, once per [INTERVAL_MILLIS].
 */
class ProgressRunnable(private val owner: PartList) : Runnable {
    override fun run() {
        val player = owner.player ?: return
        val playing = player.isPlaying
        @Suppress("UNCHECKED_CAST")
        (owner.listener as? (Int, Int, Boolean) -> Any?)?.invoke(player.currentPosition, player.duration.coerceAtLeast(0), playing)
        if (playing) owner.handler.postDelayed(this, INTERVAL_MILLIS)
    }

    private companion object {
        const val INTERVAL_MILLIS = 250L
    }
}
