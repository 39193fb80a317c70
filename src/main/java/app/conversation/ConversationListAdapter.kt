/*
 * Turns ConversationRowModel items into list rows. onCreateViewHolder inflates the conversation
 * layout and gathers its required child views into a SearchBinding, and onBindViewHolder fills
 * that binding from a row. Diffing goes through DIFF_CALLBACK, and stable IDs come from thread
 * IDs, so RecyclerView can keep a row's view across list updates. Each holder receives the
 * fragment so that a tap can open the conversation.
 */
package app.conversation

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ListAdapter
import androidx.viewbinding.ViewBindings
import app.search.SearchBinding
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.ui.ContactPhotoView
import com.google.android.material.card.MaterialCardView
import androidx.appcompat.widget.AppCompatImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.compose.coroutines.RecipientDiffCallback

/**
 * Binds [ConversationRowModel]s into the conversation list.
 *
 * Rows with a [ConversationRowModel.categoryIconRes] show that icon instead of the contact photo.
 */
class ConversationListAdapter(
    private val listener: ConversationListFragment,
) : ListAdapter<ConversationRowModel, ConversationViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * One callback instance serves every adapter instance.
         */
        internal val DIFF_CALLBACK = RecipientDiffCallback<ConversationRowModel>(1)
    }

    init {
        // Stable IDs require getItemId to be unique per row, so two rows with the same thread ID
        // would break item tracking.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = getItem(position).threadId

    // Recycled holders keep the previous row's state, so every view is set on each bind.
    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        val row = getItem(position)
        // The holder's click handler reads this field to open the row it currently shows.
        holder.boundRow = row
        val binding = holder.binding
        val categoryIconRes = row.categoryIconRes
        // The icon and the photo are exclusive, and a row with a category icon never loads a
        // photo.
        if (categoryIconRes != null) {
            binding.photo.isVisible = false
            binding.icon.isVisible = true
            binding.icon.setImageResource(categoryIconRes)
        } else {
            binding.icon.isVisible = false
            binding.photo.isVisible = true
            binding.photo.bind(
                photoUri = row.photoUri,
                seed = row.avatarSeed,
            )
        }
        binding.title.text = row.title
        binding.snippet.text = row.snippet
        binding.time.text = row.time

        // Unread rows show the card and a bold title and snippet.
        val unreadStyle = if (row.isUnread) Typeface.BOLD else Typeface.NORMAL
        // This is true only for unread rows, because only they get BOLD.
        val bindCard = unreadStyle != Typeface.NORMAL
        binding.card.isVisible = bindCard

        // The bold style is derived from the typeface captured when the holder was created, so a
        // row rebound as read returns to its normal weight.
        binding.title.typeface = Typeface.create(holder.titleTypeface, unreadStyle)
        binding.snippet.typeface = Typeface.create(holder.snippetTypeface, unreadStyle)

        // A failed snippet takes its own color; otherwise the color follows the unread state.
        val snippetTint = when {
            // FAILED is checked first, so an unread failed row gets the failure color but keeps
            // its bold text.
            row.snippetState == ConversationStatus.FAILED ->
                R.color.orange_verdict_reverse
            row.isUnread ->
                R.color.marshal_unread_snippet
            else ->
                R.color.marshal_read_snippet
        }
        binding.snippet.setTextColor(ContextCompat.getColor(binding.root.context, snippetTint))

        // Content description per row state: failed and/or unread.
        val description = when {
            row.hasFailedMessage && row.isUnread ->
                R.string.desc_chat_failed_unread_row
            row.hasFailedMessage ->
                R.string.desc_chat_failed_row
            row.isUnread ->
                R.string.desc_chat_unread_row
            else ->
                R.string.desc_chat_row
        }
        // Each of the four strings takes the row title as its format argument.
        binding.root.contentDescription =
            binding.root.context.getString(description, row.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
        // The view is inflated without attaching, because RecyclerView adds it itself.
        val rowView = LayoutInflater.from(parent.context)
            .inflate(R.layout.conversation, parent, false)
        // missingId follows the lookup order photo, icon, title, snippet, time, card, so on
        // failure it names the first absent view.
        var missingId = R.id.photo
        val photo = ViewBindings.findChildViewById<ContactPhotoView>(rowView, R.id.photo)
        if (photo != null) {
            missingId = R.id.icon
            val icon = ViewBindings.findChildViewById<AppCompatImageView>(rowView, R.id.icon)
            if (icon != null) {
                // The cast requires the layout root to be a LinearLayout; any other root type
                // throws ClassCastException.
                val root = rowView as LinearLayout
                missingId = R.id.title
                val title = ViewBindings.findChildViewById<TextView>(rowView, R.id.title)
                if (title != null) {
                    missingId = R.id.snippet
                    val snippet = ViewBindings.findChildViewById<TextView>(rowView, R.id.snippet)
                    if (snippet != null) {
                        missingId = R.id.time
                        val time = ViewBindings.findChildViewById<TextView>(rowView, R.id.time)
                        if (time != null) {
                            missingId = R.id.card
                            val card = ViewBindings.findChildViewById<MaterialCardView>(rowView, R.id.card)
                            if (card != null) {
                                val binding = SearchBinding(
                                    root = root,
                                    photo = photo,
                                    icon = icon,
                                    title = title,
                                    snippet = snippet,
                                    time = time,
                                    card = card,
                                )
                                return ConversationViewHolder(binding, listener)
                            }
                        }
                    }
                }
            }
        }
        // This is reached only when a lookup returned null, and getResourceName turns the ID into
        // a readable name for the message.
        val resourceName = rowView.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }
}
