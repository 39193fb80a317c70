/*
 * Tests the screen that shows an MMS the app could not tie to a conversation. The first test
 * stores an incoming MMS with a text part, an image part and a sender. It builds the notification
 * for that MMS and opens the activity through the notification's saved content intent. It then
 * polls the provider until the row's read and seen flags are both 1. The second test opens
 * rejected links, and one valid link without the SMS role held, and checks the error title each
 * one shows.
 */
package com.lannerix.jennamessages.mms

import android.app.Notification
import android.app.NotificationManager
import android.app.role.RoleManager
import app.messaging2.MessageHandler
import app.mms2.MmsStore
import app.notification.helpers.MmsNotificationBuilder
import kotlinx.coroutines.runBlocking
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import access.MessagingAccess
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.mms.ui.UnresolvedMmsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnresolvedMmsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The link becomes the intent's data and the activity is targeted explicitly, so only that
     * data decides what the screen loads.
     */
    private fun open(link: String) = open(Intent(app, UnresolvedMmsActivity::class.java).setData(Uri.parse(link)))

    private fun open(intent: Intent): UnresolvedMmsActivity {
        val activity = Robolectric.buildActivity(UnresolvedMmsActivity::class.java, intent).setup().get()
        // Loading finishes off the main thread and posts back to it. This loop idles the main
        // looper up to 100 times, 20 ms apart, and stops once the progress bar is no longer
        // visible. If loading never ends, the activity is still returned and the later assertions
        // fail.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.findViewById<View>(R.id.progress_bar).visibility != View.VISIBLE) break
            Thread.sleep(20)
        }
        return activity
    }

    /**
     * A hidden view yields null, so comparing against a string also checks that the view is
     * visible.
     */
    private fun UnresolvedMmsActivity.text(id: Int) = findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }

    @Test
    fun showsAFailedMmsAndMarksItRead() {
        // The SMS role and the required permissions are both granted, so the screen loads the
        // message instead of showing the role error that the second test expects.
        shadowOf(app.getSystemService(RoleManager::class.java)).apply { addAvailableRole(RoleManager.ROLE_SMS); addHeldRole(RoleManager.ROLE_SMS) }
        shadowOf(app).grantPermissions(*MessagingAccess.REQUIRED_PERMISSIONS.toTypedArray())
        val resolver = app.contentResolver
        val message = resolver.insert(Uri.parse("content://mms/inbox"), ContentValues().apply {
            put("m_type", 132); put("msg_box", 1); put("read", 0); put("date", 1_700_000_000L); put("thread_id", 0)
        })!!
        // The new row's id is the last segment of the returned URI, and it is used to attach the
        // parts and the sender address.
        val id = message.lastPathSegment!!
        resolver.insert(Uri.parse("content://mms/$id/part"), ContentValues().apply { put("ct", "text/plain"); put("text", "See you at five") })
        // This image part has no text; the assertion below expects only the text part to appear in
        // the message view.
        resolver.insert(Uri.parse("content://mms/$id/part"), ContentValues().apply { put("ct", "image/png") })

        resolver.insert(Uri.parse("content://mms/$id/addr"), ContentValues().apply { put("address", "+15551234567"); put("type", 137) })
        // An MMS of no known thread is notified with a link to this screen: it opens from there.
        runBlocking { MmsNotificationBuilder(MmsStore(app).loadMessage(id.toLong())!!, MessageHandler(app), false)() }
        // single() fails if the builder posted no notification or more than one.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.notification_mms_unresolved_body), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The saved intent is the one the notification would launch, so the screen opens as it
        // would from a tap.
        val activity = open(shadowOf(posted.contentIntent).savedIntent)
        assertEquals("See you at five", activity.text(R.id.message_text))
        // On success the error panel must stay hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.error_panel).visibility)
        // The read mark is written after the text shows, on a worker thread: wait for it.
        fun readAndSeen() = resolver.query(message, arrayOf("read", "seen"), null, null, null)!!.use {
            it.moveToFirst()
            it.getInt(0) to it.getInt(1)
        }
        for (i in 0 until 100) {
            if (readAndSeen() == (1 to 1)) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(1 to 1, readAndSeen())
    }

    @Test
    fun aBadLinkOrMissingRoleShowsItsStatus() {
        // An id of 0 and a path other than unresolved-mms both produce the invalid-link title.
        assertEquals(app.getString(R.string.unresolved_mms_invalid_title), open("jennamessages://unresolved-mms/0").text(R.id.error_title))
        assertEquals(app.getString(R.string.unresolved_mms_invalid_title), open("jennamessages://other/5").text(R.id.error_title))
        // The role is made available but not held, so a well-formed link shows the default-app
        // title.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        assertEquals(app.getString(R.string.unresolved_mms_default_required_title), open("jennamessages://unresolved-mms/5").text(R.id.error_title))
    }
}
