/*
 * Robolectric test that feeds RecordingInfoListener three MediaRecorder info codes and counts its
 * callback runs: the file-size cap and the unknown code leave the count at zero, and only the
 * duration cap raises it to one.
 */
package mms.staging

import android.media.MediaRecorder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RecordingInfoListenerTest {
    @Test
    fun onlyTheDurationCapStopsTheRecording() {
        var stops = 0
        val recorder = MediaRecorder(RuntimeEnvironment.getApplication())
        val listener = RecordingInfoListener { stops++ }
        listener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0)
        listener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN, 0)
        assertEquals(0, stops)
        listener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        assertEquals(1, stops)
        recorder.release()
    }
}
