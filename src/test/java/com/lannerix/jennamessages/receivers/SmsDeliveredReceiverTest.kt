/*
 * Sends one SMS through the outbox, then feeds SMS-STATUS-REPORT PDUs to the delivery intent of
 * its only part. Each PDU is a fixed hex prefix followed by a one-byte TP-Status, converted to
 * bytes and sent as an ordered 3gpp broadcast. Each report is therefore handled before the next
 * one. The result is the newest row's type and status as "type|status".
 */
package com.lannerix.jennamessages.receivers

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
class SmsDeliveredReceiverTest {
    private fun sendAndReport(vararg statuses: String): String {
        grantMessagingAccess()
        runBlocking { MessageHandler(app, SmsMessageStore(app)).sendViaOutbox(SendSmsRequest("+15550100", "hi", 1)) }
        // The shadow keeps the parameters of the last multipart send; "hi" has one part, so index
        // 0 is its delivery intent.
        val report = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))
            .lastSentMultipartTextMessageParams.deliveryIntents[0]
        for (status in statuses) {
            // SMS-STATUS-REPORT for +15550100 with TP-Status [status].
            val pdu = "0006010891515510002110120100000021101201000000$status"
            // Each pair of hex digits is parsed in base 16 into one byte of the PDU.
            sendOrdered(
                Intent(shadowOf(report).savedIntent)
                    .putExtra("pdu", pdu.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
                    .putExtra("format", "3gpp"),
            )
        }
        // The row of the message just sent.
        return app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("type", "status"), null, null, "_id DESC")!!
            .use { it.moveToFirst(); "${it.getInt(0)}|${it.getInt(1)}" }
    }

    @Test
    fun deliveryReportMarksTheMessageDelivered() {
        // Type 2 (sent) with status 0 (complete): the message counts as delivered.
        assertEquals("2|0", sendAndReport("00"))
    }

    @Test
    fun interimReportsChangeNothingAndAFailedPartFailsTheDelivery() {
        // An interim status leaves the row at type 4 with status 32, the Telephony pending status.
        assertEquals("4|32", sendAndReport("20"))
        // A failing report sets status 64, and the success report that follows does not undo it.
        assertEquals("2|64", sendAndReport("40", "00"))
    }
}
