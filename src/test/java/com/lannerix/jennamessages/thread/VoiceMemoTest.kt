/*
 * Robolectric tests of voice memo recording and of picking audio files on the conversation screen.
 * `openThread` seeds an inbox SMS and starts `ConversationActivity` directly with an intent for
 * its thread, granting the microphone unless told not to. `record` starts recording, fills the
 * recorder's cache file and stops with the voice memo button. `attach` opens the attach sheet
 * without the microphone permission and taps one of its rows. The `AudioFiles` provider serves
 * picked content uris whose MIME type comes from their path, so the file-picking test can vary
 * both type and size.
 */
package com.lannerix.jennamessages.thread

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.sms.buildConversationIntent
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.settings.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream

/** Issue 13: a voice memo is recorded, stopped with the voice memo button and kept as the audio draft. */
@RunWith(RobolectricTestRunner::class)
class VoiceMemoTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Passing `recordAudio = false` leaves `RECORD_AUDIO` ungranted, which is what lets the attach
     * tests trigger a permission request.
     */
    private fun openThread(recordAudio: Boolean = true): Activity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        if (recordAudio) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val values = ContentValues()
        values.put("address", "+15550001111")
        values.put("body", "Hi")
        values.put("date", System.currentTimeMillis())
        val uri = app.contentResolver.insert(Uri.parse("content://sms/inbox"), values)!!
        val thread = app.contentResolver.query(uri, arrayOf("thread_id"), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }
        val type = ConversationActivity::class.java
        // The screen opens straight on the thread, without going through the inbox.
        val intent = buildConversationIntent(app, thread, "+15550001111", title = "+15550001111")
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Records [sound] (Robolectric's recorder writes nothing, so the test fills its file) and stops. */
    private fun record(screen: Activity, sound: ByteArray) {
        (screen as ConversationActivity).startVoiceRecording()
        // The recording panel shows as soon as recording starts.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.recording_panel).visibility)
        // `single()` requires exactly one recorder file in the cache directory, and the test
        // writes the sound into it.
        app.cacheDir.listFiles { file -> file.name.startsWith("composer_audio_") }!!.single().writeBytes(sound)
        screen.findViewById<View>(R.id.voice_memo_button).performClick()
        Screens.idleUntil { screen.findViewById<View>(R.id.recording_panel).visibility == View.GONE }
    }

    @Test
    fun aRecordedMemoBecomesTheAudioDraft() {
        val screen = openThread()
        // 2048 bytes, each of value 7.
        record(screen, ByteArray(2048) { 7 })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.audio_draft_panel).visibility)
        assertTrue(screen.findViewById<TextView>(R.id.audio_draft_label).text.contains("3GPP"))
        // The recorder's cache file is removed once the memo is kept as the draft.
        assertTrue(app.cacheDir.listFiles { file -> file.name.startsWith("composer_audio_") }!!.isEmpty())
    }

    @Test
    fun anEmptyRecordingLeavesNoDraftAndSaysSo() {
        val screen = openThread()
        // A zero-byte file is treated as a failed recording.
        record(screen, ByteArray(0))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.audio_draft_panel).visibility)
        assertEquals(app.getString(R.string.error_audio_recording_failed), screen.findViewById<TextView>(R.id.status_text).text.toString())
    }

    /** Opens the attach sheet and clicks its row [row]. */
    private fun attach(row: Int): ConversationActivity {
        val screen = openThread(recordAudio = false) as ConversationActivity
        // The attach sheet is used only after the draft key is known.
        Screens.idleUntil { screen.currentDraftKey != null }
        screen.findViewById<View>(R.id.add_attachment_frame).performClick()
        // The attach sheet is the latest dialog, and `row` picks one of its entries by view id.
        ShadowDialog.getLatestDialog().findViewById<View>(row).performClick()
        return screen
    }

    private fun status(screen: Activity) = screen.findViewById<TextView>(R.id.status_text).text.toString()

    @Test
    fun aDeniedMicrophoneEndsWithTheCodesMessage() {
        val screen = attach(R.id.attach_voice_memo)
        // Choosing a voice memo without the permission makes the screen request it.
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        // The denial is fed back directly through the callback with the request's own code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.error_audio_permission_denied), status(screen))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.recording_panel).visibility)
    }

    /** Serves each file with the MIME type its path names. */
    class AudioFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Example: the path "/audio/3gpp/2048" becomes "audio/3gpp/2048" after the first '/', then
         * "audio/3gpp" before the last '/'.
         */
        override fun getType(uri: Uri) = uri.path!!.substringAfter('/').substringBeforeLast('/')
        /**
         * Only `getType` is needed; the other operations return nothing.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun aPickedAudioFileIsKeptOnlyWhenSupportedAndSmallEnough() {
        // Registers `AudioFiles` under the "audio.test" authority used by the uris in `pick`.
        Robolectric.setupContentProvider(AudioFiles::class.java, "audio.test")
        fun pick(type: String, size: Int): ConversationActivity {
            val screen = attach(R.id.attach_audio_file)
            // Picking an audio file launches `ACTION_GET_CONTENT` for a result.
            val launch = shadowOf(screen).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, launch.intent.action)
            val file = Uri.parse("content://audio.test/$type/$size")
            // The shadow resolver serves `size` bytes for that uri.
            shadowOf(screen.contentResolver).registerInputStream(file, ByteArrayInputStream(ByteArray(size) { 7 }))
            shadowOf(screen).receiveResult(launch.intent, Activity.RESULT_OK, Intent().setData(file))
            // Handling of the result finishes on the main looper before the checks.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return screen
        }
        val kept = pick("audio/3gpp", 2048)
        assertEquals(View.VISIBLE, kept.findViewById<View>(R.id.audio_draft_panel).visibility)
        assertEquals(2048, kept.audioDraft!!.getData().size)
        // 8 × 1024 × 1024 + 1 = 8,388,609 bytes is rejected as too large, while the 2048-byte file
        // of the same type is kept.
        assertEquals(app.getString(R.string.error_audio_too_large), status(pick("audio/3gpp", 8 * 1024 * 1024 + 1)))
        // A small file is still refused when its type is audio/mpeg.
        assertEquals(app.getString(R.string.error_audio_unsupported), status(pick("audio/mpeg", 2048)))
    }
}
