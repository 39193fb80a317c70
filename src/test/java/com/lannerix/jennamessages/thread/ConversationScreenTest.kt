/*
 * Robolectric tests of the conversation screen, run against SMS and MMS rows seeded into the
 * system message providers for one sender. The `sms` and `mms` helpers insert those rows, and
 * `sms` returns the provider's thread id so that the MMS can join the same thread. The first test
 * launches the app, taps the single inbox row and checks several things on the screen that opens:
 * that the SMS and MMS texts bind oldest first, that the toolbar shows the address, that a later
 * SMS appears in the list and that the thread's inbox rows end up read. The second test opens
 * `ConversationActivity` with an empty intent and checks its error state. `bodies` reads every
 * bound row straight from the adapter.
 */
package com.lannerix.jennamessages.thread

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Inserts an SMS into the `box` path ("inbox" or "sent") dated `minutesAgo` before now in
     * milliseconds, then queries the new row for the thread_id the provider gave it. For example,
     * 30 minutes is 1,800,000 ms.
     */
    private fun sms(body: String, minutesAgo: Long, box: String): Long {
        val values = ContentValues()
        values.put("address", "+15550001111")
        values.put("body", body)
        values.put("date", System.currentTimeMillis() - minutesAgo * 60_000L)
        val uri = app.contentResolver.insert(Uri.parse("content://sms/$box"), values)!!
        app.contentResolver.query(uri, arrayOf("thread_id"), null, null, null)!!.use { it.moveToFirst(); return it.getLong(0) }
    }

    /** An incoming MMS of [thread] from the same sender with the text part [text]. */
    private fun mms(thread: Long, text: String, minutesAgo: Long) {
        val values = ContentValues()
        values.put("thread_id", thread)
        values.put("msg_box", 1)
        values.put("m_type", 132)
        // The mms table stores its date in seconds, while SMS dates at the `date` put in `sms` are
        // milliseconds. For example, 15 minutes ago is (now − 900,000) / 1000.
        values.put("date", (System.currentTimeMillis() - minutesAgo * 60_000L) / 1000)
        values.put("v", 18)
        // The last segment of the returned uri is the new message id, which is used to address its
        // addr and part subtables below.
        val id = app.contentResolver.insert(Uri.parse("content://mms"), values)!!.lastPathSegment
        values.clear()
        values.put("address", "+15550001111")
        values.put("type", 137)
        values.put("charset", 106)
        // The address row gives the message the same number as the SMS rows.
        app.contentResolver.insert(Uri.parse("content://mms/$id/addr"), values)
        values.clear()
        values.put("ct", "text/plain")
        values.put("text", text)
        values.put("seq", 0)
        // A single text/plain part at seq 0 carries the text that the list is expected to show.
        app.contentResolver.insert(Uri.parse("content://mms/$id/part"), values)
    }

    /** The texts of the rows the list shows, as each row binds them (date headers have none). */
    private fun bodies(list: RecyclerView): List<String> {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position gets a fresh holder of its own view type and is bound to it, so every row
        // is read whether or not it is laid out. Rows without `body_text` drop out through
        // `mapNotNull`.
        return (0 until adapter.itemCount).mapNotNull { position ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(R.id.body_text)?.text?.toString()
        }
    }

    @Test
    fun anInboxRowOpensItsThreadWithItsSmsAndMmsInOrderAndMarksItRead() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // The dates are 30, 20, 15 and 10 minutes ago, which gives the oldest-first order asserted
        // below.
        val thread = sms("First", 30, "inbox")
        sms("Reply", 20, "sent")
        mms(thread, "Picture caption", 15)
        sms("Last", 10, "inbox")
        val main = StartApp.launch().get()
        val inbox = main.findViewById<RecyclerView>(R.id.conversation_list)
        // All four messages share one thread, so the inbox settles at exactly one row.
        Screens.idleUntil { (inbox.adapter?.itemCount ?: 0) == 1 }
        @Suppress("UNCHECKED_CAST")
        val rows = inbox.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The only row is bound into a fresh holder and clicked, as a user would tap it.
        val row = rows.createViewHolder(inbox, rows.getItemViewType(0))
        rows.bindViewHolder(row, 0)
        row.itemView.performClick()

        val screen = Screens.next(main)
        val list = screen.findViewById<RecyclerView>(R.id.message_list)
        // The list loads asynchronously, so the test waits until it is visible and binds all four
        // text rows.
        Screens.idleUntil { list.visibility == View.VISIBLE && bodies(list).size == 4 }
        assertEquals(listOf("First", "Reply", "Picture caption", "Last"), bodies(list))
        assertEquals("+15550001111", screen.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // A message arriving while the thread is open reaches the list through the provider's change.
        sms("Later", 1, "inbox")
        // The list picks up the "Later" SMS inserted at one minute ago without any further action
        // from the test.
        Screens.idleUntil { bodies(list).lastOrNull() == "Later" }
        // Waits until no unread inbox SMS is left in the thread, including "Later".
        Screens.idleUntil {
            app.contentResolver.query(Uri.parse("content://sms/inbox"), arrayOf("_id"), "thread_id = ? AND read = 0", arrayOf("$thread"), null)!!
                .use { it.count == 0 }
        }
    }

    @Test
    fun anIntentWithoutAThreadShowsTheErrorState() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val type = ConversationActivity::class.java
        // `Intent()` carries no thread extras.
        val screen = Robolectric.buildActivity(type, Intent()).setup().get()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.error_state).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.message_list).visibility)
        assertEquals(app.getString(R.string.default_title), screen.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }
}
