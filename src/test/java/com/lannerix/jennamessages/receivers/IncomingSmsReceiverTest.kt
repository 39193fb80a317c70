/*
 * Feeds hex PDUs to the app's SMS_DELIVER handling through SmsTestSupport and checks what is
 * stored and notified. The first test expects one unread inbox row and a MessagingStyle
 * notification with Reply and Mark as read actions. Tapping that notification opens
 * ConversationActivity for the sender's thread. The second test shows a repeated delivery is
 * reported handled but stored only once. The third checks the result codes for a missing role,
 * missing permissions and parts from two senders, and checks that parts from one sender are joined
 * in order.
 */
package com.lannerix.jennamessages.receivers

import app.sms.EXTRA_THREAD_ID
import android.app.NotificationManager
import android.provider.Telephony
import androidx.core.app.NotificationCompat
import com.lannerix.jennamessages.receivers.SmsTestSupport.app
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import com.lannerix.jennamessages.receivers.SmsTestSupport.PDU
import com.lannerix.jennamessages.receivers.SmsTestSupport.deliverSms
import com.lannerix.jennamessages.receivers.SmsTestSupport.storedSms
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingSmsReceiverTest {
    // "hellohello" from the same sender, and from +31641600987.
    private val secondPartPdu = "07911326040000F0040B911346610089F60000208062917314080AE8329BFD4697D9EC37"
    private val otherSenderPdu = "07911326040000F0040B911346610089F70000208062917314080AE8329BFD4697D9EC37"

    @Test
    fun receivedSmsIsStoredAndNotifiedWithReplyAndMarkRead() {
        grantMessagingAccess()
        // The returned value is the ordered broadcast's final result code, read after the
        // receiver's async work has finished.
        assertEquals(Telephony.Sms.Intents.RESULT_SMS_HANDLED, deliverSms())

        // Read is 0, so the message stays unread until the user acts on it.
        assertEquals(listOf("1|+31641600986|How are you?|0"), storedSms())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
        assertEquals(listOf("How are you?"), style.messages.map { it.text.toString() })
        assertEquals(listOf("Reply", "Mark as read"), notification.actions.map { it.title.toString() })
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals("com.lannerix.jennamessages.thread.ConversationActivity", opened.component!!.className)
        // The default of -1 makes a missing thread-id extra fail against the real thread id.
        assertEquals(android.provider.Telephony.Threads.getOrCreateThreadId(app, "+31641600986"), opened.getLongExtra(EXTRA_THREAD_ID, -1))
    }

    @Test
    fun theSameMessageDeliveredTwiceIsStoredOnce() {
        grantMessagingAccess()
        deliverSms()
        // The repeat is still reported as handled, while the row count stays at 1.
        assertEquals(Telephony.Sms.Intents.RESULT_SMS_HANDLED, deliverSms())
        assertEquals(1, storedSms().size)
    }

    @Test
    fun refusedWithoutAccessOrWithPartsFromTwoSendersAndJoinedFromOne() {
        // No SMS role: code 4 and nothing stored.
        assertEquals(4, deliverSms())
        grantMessagingAccess(permissions = false)
        // With the role held but the permissions not granted, the code is still 4.
        assertEquals(4, deliverSms())
        grantMessagingAccess()
        // Two parts from different senders are refused with code 2, and nothing is stored.
        assertEquals(2, deliverSms(PDU, otherSenderPdu))
        assertEquals(emptyList<String>(), storedSms())
        // Parts of one sender are joined in order.
        deliverSms(PDU, secondPartPdu)
        // The second part's text follows the first, in one row.
        assertEquals(listOf("1|+31641600986|How are you?hellohello|0"), storedSms())
    }
}
