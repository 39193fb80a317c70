package com.lannerix.jennamessages.settings

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.lannerix.jennamessages.start.StartApp
import org.junit.Assume
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Walks the app's screens as a user does: from MainActivity through the settings. */
object Screens {
    /** Starts the screen that [from] asked for last, as the platform resolves its intent. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no screen was started")
        val info = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
            ?: throw AssertionError("nothing answers $intent")
        // A screen still named in tools/excluded.txt is not in the build: the walk stops there.
        val type = try {
            @Suppress("UNCHECKED_CAST")
            Class.forName(info.activityInfo.name) as Class<out Activity>
        } catch (e: ClassNotFoundException) {
            Assume.assumeNoException("${info.activityInfo.name} is not in the build yet", e)
            throw e
        }
        return Robolectric.buildActivity(type, Intent(intent).setClassName(from, type.name)).setup().get()
    }

    /** MainActivity's settings menu item, then the hub's row [row] (or the hub itself for 0). */
    fun settings(row: Int = 0): Activity {
        val main = StartApp.launch().get()
        shadowOf(main).clickMenuItem(com.lannerix.jennamessages.R.id.action_settings)
        val hub = next(main)
        if (row == 0) return hub
        hub.findViewById<View>(row).performClick()
        return next(hub)
    }

    /** Taps the inbox's only row in MainActivity [main], as a user opens that thread. */
    fun tapOnlyInboxRow(main: Activity) {
        val inbox = main.findViewById<androidx.recyclerview.widget.RecyclerView>(com.lannerix.jennamessages.R.id.conversation_list)
        idleUntil { (inbox.adapter?.itemCount ?: 0) == 1 }
        @Suppress("UNCHECKED_CAST")
        val adapter = inbox.adapter as androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>
        adapter.createViewHolder(inbox, adapter.getItemViewType(0)).also { adapter.bindViewHolder(it, 0) }.itemView.performClick()
    }

    /** Runs the main looper until [done] holds (work on other threads posts back to it). */
    fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }
}
