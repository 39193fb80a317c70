/*
 * Holds one result row and, when the row is tapped, starts the conversation screen for the bound
 * message through the fragment.
 */
package app.search

import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.sms.buildConversationIntent
import android.view.View
import android.widget.LinearLayout
import app.messaging.MessagingHelper

class SearchResultViewHolder(
    val binding: MessagingHelper,
    val listener: SearchFragment
) : ViewHolder(binding.primary as LinearLayout),
    View.OnClickListener {

    /**
     * Null until the first bind, and a tap before then does nothing.
     */
    var item: SmsSearchRowModel? = null

    init {
        (binding.primary as LinearLayout).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        val item = item ?: return
        // Passes the thread, address, subscription and message id so the conversation screen can
        // open at the matched message.
        listener.startActivity(
            buildConversationIntent(
                listener.requireContext(),
                title = item.title,
                threadId = item.threadId,
                address = item.address,
                subscriptionId = item.subscriptionId,
                targetMessageId = item.messageId
            )
        )
    }
}
