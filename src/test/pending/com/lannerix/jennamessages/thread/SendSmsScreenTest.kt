package com.lannerix.jennamessages.thread

// Waits here (not compiled, never run yet) until ConversationActivity and the send path
// (app/messaging3 ConversationActionListener, SendMessageCoroutine*, ComposeTextWatcher) build:
// then move it to src/test/java and make it pass.

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import com.lannerix.jennamessages.receivers.SmsTestSupport.sendOrdered
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SendSmsScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the thread of one received SMS from the inbox, with one active SIM (subscription 1). */
    private fun openThread(): Activity {
        grantMessagingAccess()
        val sim: SubscriptionInfo = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(sim)
        app.contentResolver.insert(
            Uri.parse("content://sms/inbox"),
            ContentValues().apply { put("address", "+15550001111"); put("body", "Hi"); put("sub_id", 1) },
        )
        val main = StartApp.launch().get()
        val inbox = main.findViewById<RecyclerView>(R.id.conversation_list)
        Screens.idleUntil { (inbox.adapter?.itemCount ?: 0) == 1 }
        @Suppress("UNCHECKED_CAST")
        val rows = inbox.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val row = rows.createViewHolder(inbox, rows.getItemViewType(0))
        rows.bindViewHolder(row, 0)
        row.itemView.performClick()
        return Screens.next(main)
    }

    private fun rows(where: String): List<String> =
        app.contentResolver.query(Uri.parse("content://sms"), arrayOf("type", "body"), where, null, "_id")!!
            .use { c -> List(c.count) { c.moveToNext(); "${c.getInt(0)}|${c.getString(1)}" } }

    @Test
    fun aTypedMessageGoesOutThroughTheOutboxAndItsSentReportMarksItSent() {
        val screen = openThread()
        val input = screen.findViewById<EditText>(R.id.composer_input)
        Screens.idleUntil { input.isEnabled }
        input.setText("Hello there")
        screen.findViewById<android.view.View>(R.id.send_button).performClick()
        val manager = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))
        Screens.idleUntil { manager.lastSentMultipartTextMessageParams != null }
        val sent = manager.lastSentMultipartTextMessageParams
        assertEquals("+15550001111", sent.destinationAddress)
        assertEquals(listOf("Hello there"), sent.parts)
        assertEquals(listOf("4|Hello there"), rows("type != 1"))
        sendOrdered(Intent(shadowOf(sent.sentIntents[0]).savedIntent), Activity.RESULT_OK)
        assertEquals(listOf("2|Hello there"), rows("type != 1"))
        // Sending cleared the composer and left no draft.
        assertEquals("", input.text.toString())
    }

    @Test
    fun leavingWithTextKeepsItAsTheThreadsDraftAndReopeningRestoresIt() {
        val screen = openThread()
        val input = screen.findViewById<EditText>(R.id.composer_input)
        Screens.idleUntil { input.isEnabled }
        input.setText("Call me later")
        screen.finish()
        Screens.idleUntil { rows("type = 3") == listOf("3|Call me later") }
        val again = openThread()
        val restored = again.findViewById<EditText>(R.id.composer_input)
        Screens.idleUntil { restored.text.toString() == "Call me later" }
    }
}
