package com.lannerix.jennamessages.thread

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.EditText
import android.widget.TextView
import app.composer.image.BlobCommitted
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream

/** Issue 10: an image picked from a group conversation's attach sheet (ComposerResultHandler) is imported as the composer image. */
@RunWith(RobolectricTestRunner::class)
class AttachImageTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A 32x16 JPEG frame header. */
    private val jpeg = byteArrayOf(-1, -40, -1, -64, 0, 11, 8, 0, 16, 0, 32, 1, 1, 17, 0, -1, -39)

    /** A two-member group. */
    private val group = setOf("+15550001111", "+15550002222")

    /** Opens the thread of [recipients] once its draft load is done (its controller, so a test can leave it). */
    private fun open(recipients: Set<String> = group): ActivityController<ConversationActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE)
        val thread = Telephony.Threads.getOrCreateThreadId(app, recipients)
        val screen = Robolectric.buildActivity(ConversationActivity::class.java, buildConversationIntent(app, thread, null, title = null)).setup()
        Screens.idleUntil { screen.get().currentDraftKey != null && screen.get().sendStartJob?.isActive == false }
        return screen
    }

    /** Opens the thread and picks [bytes] through the attach sheet's image row. */
    private fun pick(bytes: ByteArray, recipients: Set<String> = group): ActivityController<ConversationActivity> {
        // The thread's draft load takes the image gate for the same target; the pick comes after it.
        val controller = open(recipients)
        val screen = controller.get()
        screen.findViewById<View>(R.id.add_attachment_frame).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.attach_image).performClick()
        val launch = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, launch.intent.action)
        val image = Uri.parse("content://media.test/images/1")
        shadowOf(screen.contentResolver).registerInputStream(image, ByteArrayInputStream(bytes))
        shadowOf(screen).receiveResult(launch.intent, Activity.RESULT_OK, Intent().setData(image))
        return controller
    }

    /** The preview holds [screen]'s composer image once its load or adoption has gone through. */
    private fun previewShown(screen: ConversationActivity) =
        screen.findViewById<ViewGroup>(R.id.image_preview_frame).getChildAt(0) is ImageView

    @Test
    fun aPickedJpegIsStoredShownAndRemovable() {
        val controller = pick(jpeg)
        val screen = controller.get()
        Screens.idleUntil { previewShown(screen) }
        assertEquals(32, (screen.composerImageLease as BlobCommitted).descriptor.width)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.image_preview_frame).visibility)

        // Left with text, the image stays in the group draft and is back when the thread is reopened.
        screen.findViewById<EditText>(R.id.composer_input).setText("Look")
        screen.onBackPressedDispatcher.onBackPressed()
        Screens.idleUntil { screen.isFinishing }
        // The platform then stops the finished screen, which stops its reloads and draft saves.
        controller.pause().stop().destroy()
        val back = open().get()
        Screens.idleUntil { previewShown(back) }
        assertEquals(View.VISIBLE, back.findViewById<View>(R.id.image_preview_frame).visibility)

        back.findViewById<View>(R.id.image_preview_frame).performClick()
        Screens.idleUntil { back.composerImageLease == null }
        assertNull(back.composerImageToken)
    }

    @Test
    fun anImageOverEightMebibytesIsRefused() {
        val screen = pick(ByteArray(8 * 1024 * 1024 + 1)).get()
        Screens.idleUntil { screen.audioLauncher?.isActive == false }
        assertEquals(app.getString(R.string.composer_image_too_large), screen.findViewById<TextView>(R.id.status_text).text.toString())
        assertNull(screen.composerImageLease)
    }

    @Test
    fun inADirectThreadAnImageOverEightMebibytesIsRefusedUnreadPastTheLimit() {
        val screen = pick(ByteArray(8 * 1024 * 1024 + 17), setOf("+15550001111")).get()
        val status = screen.findViewById<TextView>(R.id.status_text)
        Screens.idleUntil { status.text.toString() == app.getString(R.string.composer_image_too_large) }
        assertNull(screen.pendingFile)
        // The registered stream is the one the import read: it stopped one byte past the limit.
        assertEquals(16, screen.contentResolver.openInputStream(Uri.parse("content://media.test/images/1"))!!.available())
    }

    @Test
    fun inADirectThreadThePickedJpegIsThePendingAttachment() {
        val screen = pick(jpeg, setOf("+15550001111")).get()
        val summary = screen.findViewById<TextView>(R.id.attachment_status_text)
        val expected = app.getString(R.string.composer_status_attachment_summary, Formatter.formatShortFileSize(app, 17), 32, 16)
        Screens.idleUntil { summary.text.toString() == expected }
        assertEquals(jpeg.toList(), screen.pendingFile!!.getData().toList())
    }
}
