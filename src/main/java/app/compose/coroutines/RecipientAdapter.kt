/*
 * Shows recipient rows in a RecyclerView, diffing items with RecipientDiffCallback in kind 0, so
 * rows are matched by stableKey. Each view holder wraps an inflated recipient_row layout whose
 * four child views are found and packed into a PartList. Binding fills those views from a
 * RecipientRowModel. Taps are handled by RecipientViewHolder, which is given the activity passed
 * in here.
 */
package app.compose.coroutines

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.compose.NewConversationActivity
import com.lannerix.jennamessages.ui.ContactPhotoView
import databinding.PartList

internal class RecipientAdapter(
    private val activity: NewConversationActivity
) : ListAdapter<Any, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    companion object {
        /**
         * One shared callback is used for every list. Kind 0 makes it compare items as
         * RecipientRowModel, so every submitted item must be one.
         */
        private val DIFF_CALLBACK = RecipientDiffCallback<Any>(0)
    }

    /**
     * The lookups run in a fixed order: address, photo, check icon, then title. missingId advances
     * just before each lookup, so the exception names the first absent view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recipient_row, parent, false)
        // Tracks the id reported if a required child view is missing
        var missingId = R.id.recipient_address
        val address = ViewBindings.findChildViewById<View>(view, R.id.recipient_address) as TextView?
        if (address != null) {
            missingId = R.id.recipient_photo
            val photo = ViewBindings.findChildViewById<View>(view, R.id.recipient_photo) as ContactPhotoView?
            if (photo != null) {
                // The row root must be a LinearLayout, or this cast throws.
                val root = view as LinearLayout
                missingId = R.id.selection_check
                val checkIcon = ViewBindings.findChildViewById<View>(view, R.id.selection_check) as ImageView?
                if (checkIcon != null) {
                    missingId = R.id.recipient_title
                    val title = ViewBindings.findChildViewById<View>(view, R.id.recipient_title) as TextView?
                    if (title != null) {
                        val binding = PartList(root, address, photo, checkIcon, title)
                        return RecipientViewHolder(binding, activity)
                    }
                }
            }
        }
        // This is reached only when a lookup returned null. For example, if the photo view is
        // absent, missingId is still recipient_photo.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * The casts assume every holder came from onCreateViewHolder and every item is a
     * RecipientRowModel.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val recipientHolder = holder as RecipientViewHolder
        val row = getItem(position) as RecipientRowModel
        recipientHolder.row = row
        val binding = recipientHolder.binding
        binding.photo.bind(row.photoUri, row.normalizedAddress)
        // For a raw address, the title is the address itself in selection mode, or the
        // message_recipient string built around it otherwise. A contact row shows its display
        // name.
        binding.title.text = if (row.isRawAddress) {
            if (row.isSelectionMode) row.address else binding.root.context.getString(R.string.message_recipient, row.address)
        } else {
            row.displayName
        }
        binding.address.text = row.address
        // The second address line is hidden for raw addresses, because the title already shows the
        // address.
        binding.address.visibility = if (row.isRawAddress) View.GONE else View.VISIBLE
        binding.checkIcon.visibility = if (row.isSelectionMode) View.VISIBLE else View.GONE
        // The drawable always follows isSelected, even while the icon is hidden, and the root's
        // activated state mirrors the selection.
        binding.checkIcon.setImageResource(if (row.isSelected) R.drawable.ic_recipient_checked else R.drawable.ic_recipient_unchecked)
        binding.root.isActivated = row.isSelected
        val root = binding.root
        val context = root.context
        // Outside selection mode, the description names the recipient. In selection mode, it uses
        // the selected or add wording with both name and address.
        root.contentDescription = when {
            !row.isSelectionMode -> context.getString(R.string.message_recipient, row.displayName)
            row.isSelected -> context.getString(R.string.selected_recipient_description, row.displayName, row.address)
            else -> context.getString(R.string.add_recipient_description, row.displayName, row.address)
        }
    }
}
