/*
 * Shows search matches as rows of title, timestamp and body snippet, using list diffing and stable
 * ids keyed on each row's messageId. Each holder wraps its row views in a MessagingHelper and
 * receives the fragment, which it uses to open the matching conversation on click.
 */
package app.search

import androidx.recyclerview.widget.ListAdapter as ConversationAdapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.compose.coroutines.RecipientDiffCallback
import androidx.viewbinding.ViewBindings as ViewFinder
import com.lannerix.jennamessages.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.messaging.MessagingHelper

/**
 * Adapter for the search screen's results RecyclerView.
 */
class SearchResultAdapter(
    val fragment: SearchFragment
) : ConversationAdapter<SmsSearchRowModel, ViewHolder>(DIFF_CALLBACK) {

    init {
        // Stable ids come from messageId, so each messageId must be unique within a submitted
        // list.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = getItem(position).messageId

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.search_message_row, parent, false)

        // Looks up each required child in order and fails on the first one that is missing
        fun <T : View> requireChild(id: Int): T =
            ViewFinder.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

        val bodyText: TextView = requireChild(R.id.body)
        val timestampText: TextView = requireChild(R.id.timestamp)
        val titleText: TextView = requireChild(R.id.title)

        // The order matters: binding reads primary as the row root, secondary as the body,
        // tertiary as the timestamp and quaternary as the title.
        return SearchResultViewHolder(
            MessagingHelper(view as LinearLayout, bodyText, timestampText, titleText, 5),
            fragment
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder as SearchResultViewHolder) {
            // Stores the bound row on the holder so its click handler knows which conversation to
            // open.
            val item = getItem(position).also { this@with.item = it }
            (binding.quaternary as TextView).text = item.title
            (binding.tertiary as TextView).text = item.timestamp
            (binding.secondary as TextView).text = item.bodySnippet
            val root = binding.primary as LinearLayout
            // Combines title, timestamp and snippet into one description so accessibility services
            // read the row as a whole.
            root.contentDescription = root.context
                .getString(R.string.search_message_row_content_description, item.title, item.timestamp, item.bodySnippet)
        }
    }

    companion object {
        internal val DIFF_CALLBACK = RecipientDiffCallback<SmsSearchRowModel>(2)
    }
}
