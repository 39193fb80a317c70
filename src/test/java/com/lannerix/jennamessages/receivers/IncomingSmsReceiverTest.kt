package com.lannerix.jennamessages.receivers

import android.app.NotificationManager
import android.provider.Telephony
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.lannerix.jennamessages.receivers.SmsTestSupport.app
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import com.lannerix.jennamessages.receivers.SmsTestSupport.sendOrdered
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingSmsReceiverTest {
    // SMS-DELIVER from +31641600986, "How are you?", sent 2002-08-26 19:37:41 +02:00.
    private val pdu = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07"
    // The same sender with a different text ("hellohello"), for a two-part message.
    private val otherSenderPdu = "07911326040000F0040B911346610089F70000208062917314080AE8329BFD4697D9EC37"

    private fun deliver(vararg pdus: String): Int = sendOrdered(
        Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
            .putExtra("pdus", pdus.map { hex -> hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.toTypedArray<Any>())
            .putExtra("format", "3gpp")
            .putExtra("subscription", 1),
    )

    private fun inbox(): List<String> = app.contentResolver.query(
        Telephony.Sms.Inbox.CONTENT_URI, arrayOf("address", "body", "read"), null, null, "_id",
    )!!.use { rows -> List(rows.count) { rows.moveToNext(); "${rows.getString(0)}|${rows.getString(1)}|${rows.getInt(2)}" } }

    @Test
    fun receivedSmsIsStoredAndNotifiedWithReplyAndMarkRead() {
        grantMessagingAccess()
        assertEquals(Telephony.Sms.Intents.RESULT_SMS_HANDLED, deliver(pdu))

        assertEquals(listOf("+31641600986|How are you?|0"), inbox())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
        assertEquals(listOf("How are you?"), style.messages.map { it.text.toString() })
        assertEquals(listOf("Reply", "Mark as read"), notification.actions.map { it.title.toString() })
    }

    @Test
    fun theSameMessageDeliveredTwiceIsStoredOnce() {
        grantMessagingAccess()
        deliver(pdu)
        assertEquals(Telephony.Sms.Intents.RESULT_SMS_HANDLED, deliver(pdu))
        assertEquals(1, inbox().size)
    }

    @Test
    fun refusedWithoutAccessOrWithPartsFromTwoSenders() {
        // No SMS role: code 4 and nothing stored.
        assertEquals(4, deliver(pdu))
        grantMessagingAccess(permissions = false)
        assertEquals(4, deliver(pdu))
        grantMessagingAccess()
        assertEquals(2, deliver(pdu, otherSenderPdu))
        assertEquals(emptyList<String>(), inbox())
    }
}
