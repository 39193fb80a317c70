/*
 * Robolectric tests of the send rules on the conversation screen, run against one received SMS and
 * shadowed `SmsManager` instances for each subscription. `openThread` sets up the SIMs, seeds the
 * SMS, launches the app and opens the thread from the inbox. `reopen` waits until both a draft key
 * and a non-empty SIM list exist, so sends can start. `rows` reads the thread's provider rows as
 * "type|body" newest first, and `sms(n)` exposes the last multipart send made on subscription n.
 * The tests cover a disabled send for empty text, a failure report and its retry, two sends in a
 * row, and a choice of SIM that later sends reuse.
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
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.receivers.SmsTestSupport.withSims
import com.lannerix.jennamessages.receivers.SmsTestSupport.sendOrdered
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog

/** The send rules from the conversation screen: an empty message, a failed send and its retry. */
@RunWith(RobolectricTestRunner::class)
class ConversationSendRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Id of the seeded SMS's thread, which `openThread` sets and `rows` filters on.
     */
    private var thread = 0L

    /**
     * Newest first by `_id`. The seeded inbox SMS reads as "1|Hi".
     */
    private fun rows(): List<String> =
        app.contentResolver.query(Telephony.Sms.CONTENT_URI, arrayOf("type", "body"), "thread_id = ?", arrayOf("$thread"), "_id DESC")!!
            .use { c -> List(c.count) { c.moveToNext(); "${c.getInt(0)}|${c.getString(1)}" } }

    /**
     * The shadow records the last multipart send made through the subscription's `SmsManager`, and
     * the tests read it from there.
     */
    private fun sms(subscription: Int = 1) = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(subscription))
    /**
     * Kept so that `reopen` can tap the same start screen's inbox row again.
     */
    private lateinit var main: Activity

    /** The SIMs [subscriptions], one received SMS; the screen of its thread, opened from the inbox. */
    private fun openThread(vararg subscriptions: Int = intArrayOf(1)): Activity {
        // The SIMs are set up before the app starts, so the screen can list them.
        withSims(*subscriptions)
        val values = ContentValues().apply { put("address", "+15550001111"); put("body", "Hi"); put("date", System.currentTimeMillis()) }
        val row = app.contentResolver.insert(Uri.parse("content://sms/inbox"), values)!!
        thread = app.contentResolver.query(row, arrayOf("thread_id"), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }
        main = StartApp.launch().get()
        return reopen()
    }

    /**
     * Taps the only inbox row of `main` and returns the conversation screen that opens.
     */
    private fun reopen(): Activity {
        Screens.tapOnlyInboxRow(main)
        // Used once its thread and its SIMs are known, as a user sees them (a SIM list still loading has none to choose from).
        return Screens.next(main).also { screen ->
            Screens.idleUntil { (screen as ConversationActivity).currentDraftKey != null && screen.activeSubscriptions.isNotEmpty() }
        }
    }

    @Test
    fun anEmptyMessageIsNotSent() {
        val screen = openThread()
        val send = screen.findViewById<View>(R.id.send_button)
        // With the composer empty, the send button starts disabled. The click below checks that it
        // still does nothing.
        assertEquals(false, send.isEnabled)
        send.performClick()
        // Runs pending work once, so any effect of the click would appear before the asserts.
        Screens.idleUntil { true }
        assertEquals(listOf("1|Hi"), rows())
        assertNull(sms().lastSentMultipartTextMessageParams)
    }

    @Test
    fun aFailedSendIsMarkedFailedAndItsRetrySendsItAgain() {
        val screen = openThread()
        val send = screen.findViewById<View>(R.id.send_button)
        screen.findViewById<EditText>(R.id.composer_input).setText("Ping")
        Screens.idleUntil { send.isEnabled }
        send.performClick()
        Screens.idleUntil { sms().lastSentMultipartTextMessageParams != null }
        val first = sms().lastSentMultipartTextMessageParams
        // Fires the saved intent of the send's first sent PendingIntent with a generic failure,
        // the way the platform reports one.
        sendOrdered(Intent(shadowOf(first.sentIntents[0]).savedIntent), SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        // The newest row turns into the failed type while keeping its text.
        Screens.idleUntil { rows().first() == "${Telephony.Sms.MESSAGE_TYPE_FAILED}|Ping" }

        // The failed row offers its retry; tapping it sends the text again through a new outbox row.
        val list = screen.findViewById<RecyclerView>(R.id.message_list)
        // The unchecked cast lets arbitrary holders be created and bound at each position.
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binds each position and clicks the first visible retry button. `any` stops at that
        // click, and the wait repeats until such a row exists.
        Screens.idleUntil {
            (0 until adapter.itemCount).any { p ->
                val holder = adapter.createViewHolder(list, adapter.getItemViewType(p)).also { adapter.bindViewHolder(it, p) }
                // A row without a retry button, or with a hidden one, yields null and does not
                // count.
                holder.itemView.findViewById<View>(R.id.retry_button)?.takeIf { it.visibility == View.VISIBLE }?.performClick() != null
            }
        }
        // The failed row is gone: only the new outbox row and the seeded SMS remain.
        Screens.idleUntil { rows() == listOf("${Telephony.Sms.MESSAGE_TYPE_OUTBOX}|Ping", "1|Hi") }
        // An identity check, so a new send call was made rather than the first one being kept.
        assert(sms().lastSentMultipartTextMessageParams !== first)
        assertEquals(listOf("Ping"), sms().lastSentMultipartTextMessageParams.parts)
    }

    /** Sends [text] from [screen]'s composer. */
    private fun send(screen: Activity, text: String) {
        val send = screen.findViewById<View>(R.id.send_button)
        screen.findViewById<EditText>(R.id.composer_input).setText(text)
        Screens.idleUntil { send.isEnabled }
        send.performClick()
    }

    @Test
    fun twoTextsInARowFromTheSameScreenBothGoOut() {
        val screen = openThread()
        val input = screen.findViewById<EditText>(R.id.composer_input)
        // Each text is typed once the one before has left the composer.
        send(screen, "First")
        // The composer is busy while the text goes out: a second tap can't send it again.
        assertEquals(false, screen.findViewById<View>(R.id.send_button).isEnabled)
        // Waits for both the send and the cleared composer before the second text is typed.
        Screens.idleUntil { sms().lastSentMultipartTextMessageParams?.parts == listOf("First") && input.text.isEmpty() }
        send(screen, "Second")
        Screens.idleUntil { sms().lastSentMultipartTextMessageParams?.parts == listOf("Second") && input.text.isEmpty() }
        val outbox = Telephony.Sms.MESSAGE_TYPE_OUTBOX
        assertEquals(listOf("$outbox|Second", "$outbox|First", "1|Hi"), rows())
    }

    @Test
    fun withTwoSimsTheChosenOneSendsAndIsKeptForTheThread() {
        send(openThread(1, 2), "Via the second")
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        chooser.listView.performItemClick(null, 1, 1L)
        Screens.idleUntil { sms(2).lastSentMultipartTextMessageParams?.parts == listOf("Via the second") }
        assertNull(sms(1).lastSentMultipartTextMessageParams)

        // The thread opened again sends on that SIM without asking.
        ShadowDialog.reset()
        // Resetting the dialog shadow first means that `getLatestDialog` returning null afterwards
        // proves no chooser opened again.
        send(reopen(), "Again")
        Screens.idleUntil { sms(2).lastSentMultipartTextMessageParams?.parts == listOf("Again") }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
