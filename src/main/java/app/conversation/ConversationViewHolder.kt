package app.conversation

import android.graphics.Typeface
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.search.SearchBinding
import app.sms.buildConversationIntent

/**
 * Holds a conversation list row and opens the conversation when the row is tapped.
 */
class ConversationViewHolder(
    val binding: SearchBinding,
    private val listener: ConversationListFragment,
) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {

    /**
     * Replaced on every bind; it stays null until the first bind.
     */
    var boundRow: ConversationRowModel? = null

    // The views' original typefaces, from which the bold or normal style is derived on every bind.
    val titleTypeface: Typeface? = binding.title.typeface
    val snippetTypeface: Typeface? = binding.snippet.typeface

    init {
        binding.root.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // Taps before the first bind do nothing.
        val row = boundRow ?: return
        // Opens by thread ID, address and title; the other two arguments stay null.
        val intent = buildConversationIntent(
            listener.requireContext(),
            row.threadId,
            row.address,
            null,
            row.title,
            null,
        )
        listener.startActivity(intent)
    }
}
