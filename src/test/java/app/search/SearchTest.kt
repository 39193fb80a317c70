/*
 * Drives the app's search screen against the telephony provider. Without READ_SMS the screen sits
 * on its idle view and asks for that permission. With the permission, typing a query lists
 * matching messages by contact name, and a click opens the conversation on the matched message.
 * Blank and unmatched queries each get their own empty text. Results arrive asynchronously, so the
 * helpers idle the main looper and poll.
 */
package app.search

import android.Manifest
import android.content.ContentValues
import android.net.Uri
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.sms.EXTRA_TARGET_MESSAGE_ID
import app.sms.buildConversationIntent
import com.lannerix.jennamessages.thread.ConversationActivity
import com.google.android.material.textfield.TextInputEditText
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import com.lannerix.jennamessages.stubs.ContactsProviderStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each message goes to the inbox dated one minute before now, with no thread id given.
     */
    private fun sms(address: String, body: String) {
        val values = ContentValues()
        values.put("address", address)
        values.put("body", body)
        values.put("date", System.currentTimeMillis() - 60_000)
        app.contentResolver.insert(Uri.parse("content://sms/inbox"), values)
    }

    /**
     * Opens search through the options item and runs pending main-thread work, so the screen is in
     * place before the test reads it.
     */
    private fun openSearch(): AppCompatActivity {
        val activity = StartApp.launch().get() as AppCompatActivity
        activity.onOptionsItemSelected(RoboMenuItem(R.id.search_button))
        ShadowLooper.idleMainLooper()
        return activity
    }

    /** Types [query] and lets the search (main thread and IO) finish. */
    private fun search(activity: AppCompatActivity, query: String, until: () -> Boolean) {
        activity.findViewById<TextInputEditText>(R.id.search_input).setText(query)
        // Runs up to 200 rounds of 10 ms, about two seconds; if the condition never holds it
        // returns quietly, and the caller's assertion reports the failure.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (until()) return
            Thread.sleep(10)
        }
    }

    private fun visible(activity: AppCompatActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun searchAsksForSmsAccessThenFindsMatchesAndOpensTheirConversation() {
        ContactsProviderStub.addContact("Bob Example", "+15550007777", null)
        // Bob's thread was shown before the match arrived: the screen keeps that timeline for its next opening.
        sms("+15550007777", "Hello Bob")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val shown = Robolectric.buildActivity(ConversationActivity::class.java,
            buildConversationIntent(app, Telephony.Threads.getOrCreateThreadId(app, "+15550007777"), null, title = null)).setup()
        Screens.idleUntil { shown.get().findViewById<View>(R.id.message_list).visibility == View.VISIBLE }
        // The conversation is torn down before access is withdrawn, so the messages inserted next
        // were never on its screen.
        shown.pause().stop().destroy()
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS)
        sms("+15550007777", "The 50% OFF code")
        sms("+15550008888", "Nothing here")
        val activity = openSearch()
        activity.findViewById<View>(R.id.permission_button).performClick()
        // Only READ_SMS is requested, though contacts access is granted later as well.
        assertEquals(listOf(Manifest.permission.READ_SMS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS)
        val list = activity.findViewById<RecyclerView>(R.id.results_list)
        val adapter = list.adapter as SearchResultAdapter
        // "50% off" finds "The 50% OFF code" despite the different case, and matches neither
        // "Nothing here" nor "Hello Bob".
        search(activity, "50% off") { adapter.currentList.isNotEmpty() }
        // The title shows the contact name saved for +15550007777 rather than the number.
        assertEquals(listOf("Bob Example"), adapter.currentList.map { it.title })
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 0)
        holder.itemView.performClick()
        // The started intent carries the matched message's id; -1 would mean the extra is missing.
        assertEquals(adapter.currentList[0].messageId, shadowOf(activity).peekNextStartedActivity().getLongExtra(EXTRA_TARGET_MESSAGE_ID, -1))
        // The conversation opens on the match's thread (one whose match it cannot find closes).
        val screen = Screens.next(activity)
        val thread = screen.findViewById<RecyclerView>(R.id.message_list)
        Screens.idleUntil { thread.visibility == View.VISIBLE }
        assertEquals("Bob Example" to false, screen.findViewById<TextView>(R.id.toolbar_title).text.toString() to screen.isFinishing)
    }

    @Test
    fun withoutSmsAccessTheScreenStartsOnItsIdleView() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS)
        val activity = openSearch()
        assertEquals(true to false, visible(activity, R.id.idle_view) to visible(activity, R.id.no_results_text))
    }

    @Test
    fun aQueryWithNoMatchShowsTheEmptyResultAndABlankOneTheNoResultsText() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        sms("+15550008888", "Hello there")
        val activity = openSearch()
        // "_" matches nothing even though "Hello there" is stored, so it is taken literally and
        // not as a one-character wildcard.
        search(activity, "_") { visible(activity, R.id.empty_results_text) }
        assertEquals(true, visible(activity, R.id.empty_results_text))
        // A blank query counts as no query, so it shows the no-results text rather than the
        // empty-results one.
        search(activity, "   ") { visible(activity, R.id.no_results_text) }
        assertEquals(true, visible(activity, R.id.no_results_text))
    }
}
