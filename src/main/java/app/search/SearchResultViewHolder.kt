package app.search

import G0.ConversationListHolder
import N1.buildConversationIntent
import android.view.View
import android.widget.LinearLayout
import A.MessagingHelper

class SearchResultViewHolder(
    val binding: MessagingHelper,
    val listener: SearchFragment
) : ConversationListHolder(binding.primary as LinearLayout),
    View.OnClickListener {

    var item: SearchResultItem? = null

    init {
        (binding.primary as LinearLayout).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Clicks that arrive before the first bind are ignored.
        val item = item ?: return
        listener.startActivity(
            listener.requireContext().buildConversationIntent(
                title = item.title,
                threadId = item.threadId,
                address = item.address,
                subId = item.subId,
                selectedMessageId = item.messageId
            )
        )
    }
}
