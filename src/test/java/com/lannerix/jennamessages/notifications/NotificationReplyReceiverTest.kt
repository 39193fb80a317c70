/*
 * Checks the reply action on an incoming-SMS notification. The action is found as the one carrying
 * remote inputs. The typed text is attached to its saved intent under the notification_reply key,
 * the way the system adds a RemoteInput result. The intent is then sent as an ordered broadcast.
 * The reply must be stored as a new row and passed to the SmsManager for subscription 1, the
 * incoming message must become read, and the notification must be cleared.
 */
package com.lannerix.jennamessages.notifications

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import com.lannerix.jennamessages.receivers.SmsTestSupport.app
import com.lannerix.jennamessages.receivers.SmsTestSupport.deliverSms
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import com.lannerix.jennamessages.receivers.SmsTestSupport.sendOrdered
import com.lannerix.jennamessages.receivers.SmsTestSupport.sentParts
import com.lannerix.jennamessages.receivers.SmsTestSupport.storedSms
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationReplyReceiverTest {
    @Test
    fun replyFromTheNotificationIsSentThroughTheOutboxAndMarksTheThreadRead() {
        grantMessagingAccess()
        deliverSms()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val reply = notifications.allNotifications.single().actions.first { it.remoteInputs != null }
        val intent = Intent(shadowOf(reply.actionIntent).savedIntent)
        // RemoteInput.addResultsToIntent puts the bundle where RemoteInput results are read from
        // on the receiving side.
        RemoteInput.addResultsToIntent(reply.remoteInputs, intent, Bundle().apply { putCharSequence("notification_reply", "On my way") })

        sendOrdered(intent)

        // The reply row has type 4, the Telephony outbox type, because no sent report has arrived
        // yet. The first row's read flag has changed to 1.
        assertEquals(listOf("1|+31641600986|How are you?|1", "4|+31641600986|On my way|1"), storedSms())
        // sentParts shows the reply went out as a single part with the typed text.
        assertEquals(listOf("On my way"), sentParts())
        assertEquals(0, notifications.allNotifications.size)
    }
}
