/*
 * A Robolectric test of one typed SMS going out from the conversation screen. It seeds an inbox
 * SMS, opens its thread from the inbox and types a text. It then follows the text into an outbox
 * row and the shadowed `SmsManager` for subscription 1. Finally it delivers a success report and
 * sees the row become sent and the status change from sending to sent.
 */
package com.lannerix.jennamessages.thread

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.receivers.SmsTestSupport.withSims
import com.lannerix.jennamessages.receivers.SmsTestSupport.sendOrdered
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationSendTest {
    private val app = RuntimeEnvironment.getApplication()

    /** "type|body" of the thread's SMS rows, newest first. */
    private fun rows(thread: Long): List<String> =
        app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("type", "body"), "thread_id = ?", arrayOf("$thread"), "_id DESC")!!
            .use { c -> List(c.count) { c.moveToNext(); "${c.getInt(0)}|${c.getString(1)}" } }

    @Test
    fun aTypedSmsGoesThroughTheOutboxToSmsManagerAndIsSentOnTheReport() {
        // The platform's part: one SIM (subscription 1) with the carrier's default config.
        withSims()
        // A single inbox SMS creates the thread that the inbox then lists as its only row.
        val values = ContentValues().apply {
            put("address", "+15550001111"); put("body", "Hi"); put("date", System.currentTimeMillis())
        }
        val row = app.contentResolver.insert(Uri.parse("content://sms/inbox"), values)!!
        val thread = app.contentResolver.query(row, arrayOf("thread_id"), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }

        val main = StartApp.launch().get()
        Screens.tapOnlyInboxRow(main)
        val screen = Screens.next(main)
        val send = screen.findViewById<View>(R.id.send_button)
        val input = screen.findViewById<EditText>(R.id.composer_input)
        // The composer is enabled only once the screen has finished loading.
        Screens.idleUntil { input.isEnabled }
        input.setText("See you at noon")
        Screens.idleUntil { send.isEnabled }
        send.performClick()

        // Out through the outbox row (the draft it was saved as is gone) to the platform.
        Screens.idleUntil { rows(thread) == listOf("${Telephony.Sms.MESSAGE_TYPE_OUTBOX}|See you at noon", "1|Hi") }
        // While the send is pending, the status string for sending appears among the screen's
        // texts.
        Screens.idleUntil { app.getString(R.string.message_status_sending) in StartApp.texts(screen.window.decorView) }
        // Subscription 1 matches the one SIM that `withSims()` provides here.
        val sent = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1)).lastSentMultipartTextMessageParams
        assertEquals("+15550001111", sent.destinationAddress)
        assertEquals(listOf("See you at noon"), sent.parts)
        // Delivers the send's report with `RESULT_OK` through the saved intent of its first sent
        // PendingIntent.
        sendOrdered(Intent(shadowOf(sent.sentIntents[0]).savedIntent), Activity.RESULT_OK)
        Screens.idleUntil { rows(thread).first() == "${Telephony.Sms.MESSAGE_TYPE_SENT}|See you at noon" }
        Screens.idleUntil { app.getString(R.string.message_status_sent) in StartApp.texts(screen.window.decorView) }
    }
}
