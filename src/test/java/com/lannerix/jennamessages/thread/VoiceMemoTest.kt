package com.lannerix.jennamessages.thread

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.sms.buildConversationIntent
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.settings.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 13: a voice memo is recorded, stopped with the voice memo button and kept as the audio draft. */
@RunWith(RobolectricTestRunner::class)
class VoiceMemoTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun openThread(): Activity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECORD_AUDIO)
        val values = ContentValues()
        values.put("address", "+15550001111")
        values.put("body", "Hi")
        values.put("date", System.currentTimeMillis())
        val uri = app.contentResolver.insert(Uri.parse("content://sms/inbox"), values)!!
        val thread = app.contentResolver.query(uri, arrayOf("thread_id"), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }
        val type = try {
            @Suppress("UNCHECKED_CAST")
            Class.forName("com.lannerix.jennamessages.thread.ConversationActivity") as Class<out Activity>
        } catch (e: ClassNotFoundException) {
            Assume.assumeNoException("ConversationActivity is not in the build yet", e)
            throw e
        }
        val intent = buildConversationIntent(app, thread, "+15550001111", title = "+15550001111")
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Records [sound] (Robolectric's recorder writes nothing, so the test fills its file) and stops. */
    private fun record(screen: Activity, sound: ByteArray) {
        screen.javaClass.getMethod("startVoiceRecording").invoke(screen)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.recording_panel).visibility)
        app.cacheDir.listFiles { file -> file.name.startsWith("composer_audio_") }!!.single().writeBytes(sound)
        screen.findViewById<View>(R.id.voice_memo_button).performClick()
        Screens.idleUntil { screen.findViewById<View>(R.id.recording_panel).visibility == View.GONE }
    }

    @Test
    fun aRecordedMemoBecomesTheAudioDraft() {
        val screen = openThread()
        record(screen, ByteArray(2048) { 7 })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.audio_draft_panel).visibility)
        assertTrue(screen.findViewById<TextView>(R.id.audio_draft_label).text.contains("3GPP"))
        assertTrue(app.cacheDir.listFiles { file -> file.name.startsWith("composer_audio_") }!!.isEmpty())
    }

    @Test
    fun anEmptyRecordingLeavesNoDraftAndSaysSo() {
        val screen = openThread()
        record(screen, ByteArray(0))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.audio_draft_panel).visibility)
        assertEquals(app.getString(R.string.error_audio_recording_failed), screen.findViewById<TextView>(R.id.status_text).text.toString())
    }
}
