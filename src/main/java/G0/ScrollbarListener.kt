package G0

import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennamessages.thread.ConversationActivity

/**
 * Scroll listener of the conversation's message list (kind 1): records whether the list rests at
 * its end, so the next bind keeps following the latest message (ConversationActivity.scrollToLatest).
 */
class ScrollbarListener(private val activity: ConversationActivity, private val kind: Int) :
    RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        activity.scrollToLatest = !recyclerView.canScrollVertically(1)
    }
}
