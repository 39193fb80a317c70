package app.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.provider.Telephony
import app.messaging2.MessageHandler
import app.mms2.MmsStore
import app.notification.helpers.MmsNotificationBuilder
import com.lannerix.jennamessages.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MmsNotificationTest {
    private val app = RuntimeEnvironment.getApplication()

    /** An incoming MMS row with subject "Hi" from +15551234567 in [threadId] (0: none known). */
    private fun notify(threadId: Long): Long = runBlocking {
        val values = ContentValues().apply { put("thread_id", threadId); put("m_type", 132); put("sub", "Hi") }
        val id = app.contentResolver.insert(Telephony.Mms.Inbox.CONTENT_URI, values)!!.lastPathSegment!!.toLong()
        app.contentResolver.insert(
            Telephony.Mms.Addr.getAddrUriForMessage("$id"),
            ContentValues().apply { put("address", "+15551234567"); put("type", 137) },
        )
        MmsNotificationBuilder(MmsStore(app).loadMessage(id)!!, MessageHandler(app), false)()
        id
    }

    @Test
    fun anMmsIsNotifiedWithItsTextAndOneWithoutAThreadOpensTheUnresolvedScreen() {
        notify(7)
        val unresolved = notify(0)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .associateBy { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        assertEquals(setOf("Hi", app.getString(R.string.notification_mms_unresolved_body)), posted.keys)
        val open = shadowOf(posted.getValue(app.getString(R.string.notification_mms_unresolved_body)).contentIntent).savedIntent
        assertEquals("jennamessages://unresolved-mms/$unresolved", open.dataString)
    }
}
