/*
 * Seeds the telephony provider with one MMS holding an 8×8 PNG part, then drives the app from the
 * conversation list into that conversation and on to the image viewer. It checks that a click on
 * the timeline image starts the viewer with the part's content URI in the part_uri extra. It also
 * checks that the viewer ends up showing a drawable.
 */
package app.mms

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Telephony
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.mms.ui.MmsImageViewerActivity
import com.lannerix.jennamessages.settings.Screens
import com.lannerix.jennamessages.start.StartApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimelineImageViewerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Long values are stored as longs and everything else in its string form; the non-null
     * assertion fails the test if the provider refuses a row.
     */
    private fun insert(uri: String, vararg values: Pair<String, Any>) = app.contentResolver.insert(Uri.parse(uri),
        ContentValues().apply { values.forEach { (k, v) -> if (v is Long) put(k, v) else put(k, v.toString()) } })!!

    @Test
    fun anImageInAnOpenedConversationOpensInTheViewer() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        val thread = Telephony.Threads.getOrCreateThreadId(app, "+15550001111")
        // MMS dates are stored in seconds, hence the division by 1000.
        val mms = insert("content://mms", "thread_id" to thread, "msg_box" to 1L, "m_type" to 132L, "date" to System.currentTimeMillis() / 1000)
        insert("content://mms/${mms.lastPathSegment}/addr", "address" to "+15550001111", "type" to 137L)
        val part = insert("content://mms/${mms.lastPathSegment}/part", "ct" to "image/png", "seq" to 0L)
        // Writing the compressed PNG through the part URI gives the part real image bytes.
        app.contentResolver.openOutputStream(part)!!.use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val main = StartApp.launch().get()
        val inbox = main.findViewById<RecyclerView>(R.id.conversation_list)
        // Waits for the inbox to list exactly the one seeded conversation before binding its row.
        Screens.idleUntil { (inbox.adapter?.itemCount ?: 0) == 1 }
        @Suppress("UNCHECKED_CAST")
        val rows = inbox.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        rows.createViewHolder(inbox, 0).also { rows.bindViewHolder(it, 0) }.itemView.performClick()
        val screen = Screens.next(main)
        val list = screen.findViewById<RecyclerView>(R.id.message_list)
        Screens.idleUntil { list.visibility == View.VISIBLE }
        @Suppress("UNCHECKED_CAST")
        val timeline = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each position is bound in turn, and the first one whose message_image is visible is
        // taken; firstNotNullOf throws if no row shows an image.
        val image = (0 until timeline.itemCount).firstNotNullOf { position ->
            val holder = timeline.createViewHolder(list, timeline.getItemViewType(position))
            timeline.bindViewHolder(holder, position)
            holder.itemView.findViewById<ImageView>(R.id.message_image)?.takeIf { it.visibility == View.VISIBLE }
        }
        image.performClick()
        assertEquals("content://mms/part/${part.lastPathSegment}", shadowOf(screen).peekNextStartedActivity().getStringExtra("part_uri"))
        val viewer = Screens.next(screen) as MmsImageViewerActivity
        val shown = viewer.findViewById<ImageView>(R.id.image_view)
        Screens.idleUntil { shown.drawable != null }
    }
}
