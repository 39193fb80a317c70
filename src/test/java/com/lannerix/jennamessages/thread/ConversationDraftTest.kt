/*
 * Checks that text typed in a conversation outlives leaving the screen: as an SMS draft row for a
 * one-to-one thread and as an MMS draft for a group, and that a cleared group draft is deleted and
 * the inbox drops its draft state. Each test seeds the telephony provider and launches the main
 * screen. It then opens the inbox's only row through Screens.tapOnlyInboxRow and drives
 * ConversationActivity through its controller. Because saves finish later and post back to the
 * main looper, every check polls with Screens.idleUntil and uses count to confirm the provider
 * rows.
 */
package com.lannerix.jennamessages.thread

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.provider.Telephony
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.conversation.ConversationListAdapter
import app.conversation.ConversationStatus
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.receivers.SmsTestSupport.grantMessagingAccess
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ConversationDraftTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Opens the inbox's only row as a tap does; the screen's controller, so the test can leave it. */
    private fun open(main: Activity): ActivityController<ConversationActivity> {
        // Waits until the inbox holds exactly one row, then taps it; the activity is built from
        // the intent that tap started, and setup runs it through resume.
        Screens.tapOnlyInboxRow(main)
        return Robolectric.buildActivity(ConversationActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun count(uri: String, where: String): Int =
        app.contentResolver.query(Uri.parse(uri), null, where, null, null)!!.use { it.count }

    /** Types [text], leaves the screen, reopens the thread: the text is back in the composer. The reopened screen. */
    private fun typeLeaveAndReopen(main: Activity, text: String, saved: () -> Boolean): ActivityController<ConversationActivity> {
        val screen = open(main)
        val input = screen.get().findViewById<EditText>(R.id.composer_input)
        // Typed once the thread's recipients are known (a slow first start can enable it earlier).
        Screens.idleUntil { input.isEnabled && screen.get().currentDraftKey != null }
        input.setText(text)
        // Pausing and stopping is what leaves the screen and sets off the draft save; destroy
        // waits until the save is done.
        screen.pause().stop()
        // Reopened once the leaving screen's saves are through, as a user can (not while its last write still runs).
        Screens.idleUntil { saved() && screen.get().composerSendJob?.isActive != true }
        // Only then is the old screen destroyed, and a new tap opens a second instance.
        screen.destroy()
        val reopened = open(main)
        val back = reopened.get().findViewById<EditText>(R.id.composer_input)
        // This poll is the test's real check: the reopened composer must show exactly the typed
        // text, or idleUntil times out.
        Screens.idleUntil { back.text.toString() == text }
        return reopened
    }

    @Test
    fun aTypedTextIsKeptAsAnSmsDraftWhenTheScreenIsLeftAndIsBackOnReturn() {
        // Permissions are granted before the inbox is seeded and launched.
        grantMessagingAccess()
        val values = ContentValues().apply {
            // SMS rows take the date in milliseconds; the MMS row below divides by 1000 for
            // seconds.
            put("address", "+15550001111"); put("body", "Hi"); put("date", System.currentTimeMillis())
        }
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), values)
        val main = StartApp.launch().get()
        typeLeaveAndReopen(main, "Half a thought") { count("content://sms/draft", "body = 'Half a thought'") == 1 }
    }

    /** A group thread of Alice (+15550001111) and Bob holding Alice's received MMS; its id. */
    private fun groupThread(): Long {
        grantMessagingAccess()
        // The id of the two-member thread, which the MMS row, the draft queries and the caller all
        // use.
        val thread = Telephony.Threads.getOrCreateThreadId(app, setOf("+15550001111", "+15550002222"))
        val values = ContentValues().apply {
            put("thread_id", thread); put("msg_box", 1); put("m_type", 132); put("date", System.currentTimeMillis() / 1000)
        }
        // The new row's id names its addr and part sub-tables.
        val id = app.contentResolver.insert(Uri.parse("content://mms"), values)!!.lastPathSegment
        for (address in listOf("+15550001111", "+15550002222")) {
            app.contentResolver.insert(Uri.parse("content://mms/$id/addr"), ContentValues().apply {
                put("address", address); put("type", if (address.endsWith("1111")) 137 else 151); put("charset", 106)
            })
        }
        // One text part makes the seeded message carry a body.
        app.contentResolver.insert(Uri.parse("content://mms/$id/part"), ContentValues().apply {
            put("ct", "text/plain"); put("text", "Lunch?"); put("seq", 0)
        })
        return thread
    }

    /**
     * One drafts-box MMS row exists after a group save, and none after a cleared draft is deleted.
     */
    private fun groupDrafts(thread: Long) = count("content://mms", "msg_box = ${Telephony.Mms.MESSAGE_BOX_DRAFTS} AND thread_id = $thread")

    @Test
    fun aGroupThreadKeepsItsTextDraftAsAnMmsDraft() {
        val thread = groupThread()
        val main = StartApp.launch().get()
        // Both a draft row and a part with the typed text are required, so an empty draft row does
        // not pass.
        typeLeaveAndReopen(main, "Count me in") {
            groupDrafts(thread) == 1 && count("content://mms/part", "text = 'Count me in'") > 0
        }
    }

    @Test
    fun aClearedGroupDraftIsDeletedAndLeavesTheInbox() {
        val thread = groupThread()
        val main = StartApp.launch().get()
        val screen = typeLeaveAndReopen(main, "Count me in") { groupDrafts(thread) == 1 }
        // The main screen stays alive under the thread, so its adapter shows the inbox as it
        // updates.
        val inbox = main.findViewById<RecyclerView>(R.id.conversation_list).adapter as ConversationListAdapter
        // single() also requires that the inbox still has one row; the wait lasts until the saved
        // draft reaches the list.
        Screens.idleUntil { inbox.currentList.single().snippetState == ConversationStatus.DRAFT }

        // Clearing the text and pressing back takes the leave path with an empty composer, which
        // must delete the draft.
        screen.get().findViewById<EditText>(R.id.composer_input).setText("")
        screen.get().onBackPressedDispatcher.onBackPressed()
        // Left once the screen's last save is through, as typeLeaveAndReopen leaves it.
        Screens.idleUntil { screen.get().isFinishing && screen.get().composerSendJob?.isActive != true }
        // Destroyed only after it finished and its last save ended, as typeLeaveAndReopen does.
        screen.pause().stop().destroy()
        Screens.idleUntil { inbox.currentList.single().snippetState == ConversationStatus.STANDARD }
        assertEquals(0, groupDrafts(thread))
        // The combined mms-sms draft view is checked too, so no draft of either kind remains for
        // the thread.
        assertEquals(0, count("content://mms-sms/draft", "thread_id = $thread"))
    }
}
