/*
 * Sends a message through the outbox and replays the platform's sent report for each part, one
 * result code per part. It then reads the newest row as "type|status". failureNotifications lists
 * the titles of posted notifications, so a test can check whether a failure was announced. The
 * tests cover a one-part success and a 200-character body of at least two parts. Reporting success
 * for only the first part leaves the row in the outbox. A failed first part fails the row even
 * when a later part succeeds.
 */
package com.lannerix.jennamessages.receivers

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import app.messaging2.MessageHandler
import app.sms.SendSmsRequest
import app.sms.SmsMessageStore
import com.lannerix.jennamessages.receivers.SmsTestSupport.app
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import com.lannerix.jennamessages.receivers.SmsTestSupport.sendOrdered
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsSentReceiverTest {
    /** Sends body, then the platform's sent report of each part with the given result code. */
    private fun sendAndReport(body: String, vararg partResults: Int): String {
        grantMessagingAccess()
        runBlocking { MessageHandler(app, SmsMessageStore(app)).sendViaOutbox(SendSmsRequest("+15550100", body, 1)) }
        val sent = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))
            .lastSentMultipartTextMessageParams.sentIntents
        // The report for part i goes to sentIntents[i], with the code as the broadcast's initial
        // result code, as the platform would set it.
        partResults.forEachIndexed { part, code -> sendOrdered(Intent(shadowOf(sent[part]).savedIntent), code) }
        // The row of the message just sent.
        return app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("type", "status"), null, null, "_id DESC")!!
            .use { it.moveToFirst(); "${it.getInt(0)}|${it.getInt(1)}" }
    }

    /**
     * Titles are read from the android.title extra of every posted notification.
     */
    private fun failureNotifications() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    @Test
    fun sentReportMarksTheMessageSent() {
        // RESULT_OK for the only part moves the row to type 2. Status stays 32 because no delivery
        // report has arrived.
        assertEquals("2|32", sendAndReport("hi", Activity.RESULT_OK))
        assertEquals(emptyList<String>(), failureNotifications())
    }

    @Test
    fun aFailedPartFailsTheMessageWithANotificationAndLaterReportsAreIgnored() {
        val long = "x".repeat(200)
        // Only the first part is reported, so the row stays at type 4 with status 32.
        assertEquals("4|32", sendAndReport(long, Activity.RESULT_OK))
        // A failed first part gives type 5 and status 64, and part 2's RESULT_OK afterwards does
        // not change that.
        assertEquals("5|64", sendAndReport(long, SmsManager.RESULT_ERROR_GENERIC_FAILURE, Activity.RESULT_OK))
        // Notifications add up across both sends, so a single title shows that only the failing
        // send posted one.
        assertEquals(listOf("Message not sent"), failureNotifications())
    }
}
