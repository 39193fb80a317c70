/*
 * Drives the audio rows of ThreadAdapter under Robolectric's MediaPlayer shadow. Each row is bound
 * from a one-item list holding an incoming MMS with one audio/amr attachment. Tests click its
 * play/pause button and read state from the adapter's attachmentPlayer and the button's content
 * description. Idling the main looper lets preparation, completion and error callbacks run.
 * Failures at opening and during playback both reset the row and show the same toast.
 */
package app.messaging3

import android.net.Uri
import android.os.Looper
import android.widget.FrameLayout
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioPlaybackTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = ThreadAdapter { null }

    private fun audioRow(partId: Long, durationMillis: Int): AudioMessageViewHolder {
        val source = DataSource.toDataSource(context, Uri.parse("content://mms/part/$partId"))
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(durationMillis, 0))
        // Submitting null first clears the earlier row, so the new one sits alone at position 0.
        adapter.submitList(null)
        adapter.submitList(listOf(MessageItem(UnifiedTimelineMessage(TimelineMessageId(Transport.MMS, partId), 1L, 1L,
            MessageDirection.INCOMING, "+15550001", null, null, null, listOf(TimelineAttachment(0, partId, "audio/amr", null)),
            emptyList(), false), GroupPosition.SINGLE)))
        // The view type of position 0 must give an AudioMessageViewHolder, or the cast fails.
        val holder = adapter.onCreateViewHolder(FrameLayout(context), adapter.getItemViewType(0)) as AudioMessageViewHolder
        adapter.onBindViewHolder(holder, 0)
        return holder
    }

    @Test
    fun playPausesAndResumesTheRowsAudio() {
        val row = audioRow(42, 125_000).binding
        assertEquals("Play", row.playPauseButton.contentDescription)
        row.playPauseButton.performClick()
        // Idling lets the asynchronous prepare finish so playback actually starts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(42L, adapter.attachmentPlayer.playingId)
        assertEquals("Pause", row.playPauseButton.contentDescription)
        // 125,000 ms is 2 minutes 5 seconds, shown as "2:05".
        assertEquals("2:05", row.durationText.text.toString())

        // Pause takes effect at once. Resuming needs another idle before the button reads Pause
        // again.
        row.playPauseButton.performClick()
        assertEquals("Play", row.playPauseButton.contentDescription)
        row.playPauseButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Pause", row.playPauseButton.contentDescription)

        // Played to the end: the row is back at Play and nothing is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130))
        assertEquals("Play", row.playPauseButton.contentDescription)
        assertNull(adapter.attachmentPlayer.playingId)
    }

    @Test
    fun failedPlaybackResetsTheRowAndSaysSo() {
        // The source cannot be opened.
        val unreadable = audioRow(7, 5_000)
        // The exception is registered after binding but before the click, so opening the source
        // fails when play is pressed.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse("content://mms/part/7")), IOException("gone"))
        unreadable.binding.playPauseButton.performClick()
        // Failing at open leaves no player behind.
        assertNull(adapter.attachmentPlayer.player)
        assertEquals("The audio could not be played.", ShadowToast.getTextOfLatestToast())

        // The player reports an error while playing.
        ShadowToast.reset()
        val row = audioRow(8, 5_000).binding
        row.playPauseButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Simulates an error callback from the player that is already playing.
        shadowOf(adapter.attachmentPlayer.player).invokeErrorListener(1, 0)
        assertNull(adapter.attachmentPlayer.playingId)
        assertEquals("Play", row.playPauseButton.contentDescription)
        assertEquals("The audio could not be played.", ShadowToast.getTextOfLatestToast())
    }
}
