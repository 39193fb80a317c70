package com.lannerix.jennamessages.thread

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import app.composer.image.BlobCommitted
import app.messaging3.GroupMms
import app.sms.buildConversationIntent
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.settings.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream

/** Issue 10: an image picked from a group conversation's attach sheet (ComposerResultHandler) is imported as the composer image. */
@RunWith(RobolectricTestRunner::class)
class AttachImageTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens a two-member group thread and picks [bytes] through the attach sheet's image row. */
    private fun pick(bytes: ByteArray): ConversationActivity {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE)
        val thread = Telephony.Threads.getOrCreateThreadId(app, setOf("+15550001111", "+15550002222"))
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, buildConversationIntent(app, thread, null, title = null)).setup().get()
        // The thread's draft load takes the image gate for the same target; the pick comes after it.
        Screens.idleUntil { screen.currentDraftKey is GroupMms && screen.sendStartJob?.isActive == false }
        screen.findViewById<View>(R.id.add_attachment_frame).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.attach_image).performClick()
        val launch = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, launch.intent.action)
        val image = Uri.parse("content://media.test/images/1")
        shadowOf(screen.contentResolver).registerInputStream(image, ByteArrayInputStream(bytes))
        shadowOf(screen).receiveResult(launch.intent, Activity.RESULT_OK, Intent().setData(image))
        return screen
    }

    @Test
    fun aPickedJpegIsStoredShownAndRemovable() {
        // A 32x16 JPEG frame header.
        val screen = pick(byteArrayOf(-1, -40, -1, -64, 0, 11, 8, 0, 16, 0, 32, 1, 1, 17, 0, -1, -39))
        Screens.idleUntil { screen.composerImageLease is BlobCommitted }
        assertEquals(32, (screen.composerImageLease as BlobCommitted).descriptor.width)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.image_preview_frame).visibility)

        screen.findViewById<View>(R.id.image_preview_frame).performClick()
        Screens.idleUntil { screen.composerImageLease == null }
        assertNull(screen.composerImageToken)
    }

    @Test
    fun anImageOverEightMebibytesIsRefused() {
        val screen = pick(ByteArray(8 * 1024 * 1024 + 1))
        Screens.idleUntil { screen.audioLauncher?.isActive == false }
        assertEquals(app.getString(R.string.composer_image_too_large), screen.findViewById<TextView>(R.id.status_text).text.toString())
        assertNull(screen.composerImageLease)
    }
}
