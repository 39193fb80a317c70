/*
 * Checks the mark-as-read action on an incoming-SMS notification. An SMS is delivered, and an
 * unread MMS row is added to the same thread. The action chosen is the one with no remote inputs,
 * which separates it from Reply. Its saved intent is sent as an ordered broadcast, so the
 * receiver's work finishes before the checks. The SMS and the MMS must both end up read, and the
 * notification must be cancelled.
 */
package com.lannerix.jennamessages.notifications

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.provider.Telephony
import com.lannerix.jennamessages.receivers.SmsTestSupport.app
import com.lannerix.jennamessages.receivers.SmsTestSupport.deliverSms
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import com.lannerix.jennamessages.receivers.SmsTestSupport.sendOrdered
import com.lannerix.jennamessages.receivers.SmsTestSupport.storedSms
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarkConversationReadReceiverTest {
    @Test
    fun markReadFromTheNotificationReadsTheThreadsSmsAndMmsAndClearsIt() {
        grantMessagingAccess()
        deliverSms()
        // For the delivered SMS's sender this returns that conversation's thread, so the MMS lands
        // in the same thread.
        val threadId = Telephony.Threads.getOrCreateThreadId(app, "+31641600986")
        app.contentResolver.insert(Telephony.Mms.Inbox.CONTENT_URI, ContentValues().apply { put("thread_id", threadId) })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val markRead = notifications.allNotifications.single().actions.first { it.remoteInputs == null }

        sendOrdered(Intent(shadowOf(markRead.actionIntent).savedIntent))

        // The trailing 1 is the read flag in storedSms's type|address|body|read form.
        assertEquals(listOf("1|+31641600986|How are you?|1"), storedSms())
        val mmsRead = app.contentResolver.query(Telephony.Mms.CONTENT_URI, arrayOf("read"), null, null, null)!!
            .use { it.moveToFirst(); it.getInt(0) }
        assertEquals(1, mmsRead)
        // The notification is gone once the thread is read.
        assertEquals(0, notifications.allNotifications.size)
    }
}
