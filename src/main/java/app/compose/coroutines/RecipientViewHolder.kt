/*
 * Holds one recipient row's views and turns taps on the row into recipient changes on the
 * activity. The row field is set during binding and read on click.
 */
package app.compose.coroutines

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennamessages.compose.NewConversationActivity
import databinding.PartList

internal class RecipientViewHolder(
    val binding: PartList,
    private val activity: NewConversationActivity
) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {
    var row: RecipientRowModel? = null

    init {
        binding.root.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // A tap before any row is bound does nothing.
        val bound = row ?: return
        // Checks run in order: a rejected share shows an error, an ongoing share import ignores
        // the tap, multiple selection toggles the address, and otherwise the single recipient is
        // added.
        when {
            activity.rejectedShareBlocksNavigation -> activity.showRejectedShareError()
            activity.importingShare -> Unit
            activity.multipleSelection -> {
                val candidate = RecipientCandidate(bound.displayName, bound.address, bound.normalizedAddress)
                if (activity.selection.containsAddress(bound.normalizedAddress)) {
                    // Removing clears the recipient field error and refreshes the chips and the
                    // list right here. Adding is left to the activity.
                    activity.selection = activity.selection.removeAddress(bound.normalizedAddress)
                    activity.binding.recipientLayout.setError(null)
                    activity.updateSelectionChips()
                    activity.refreshRecipientList()
                } else {
                    activity.addSelectedRecipient(candidate)
                }
            }
            else -> activity.addSingleRecipient(RecipientCandidate(bound.displayName, bound.address, bound.normalizedAddress))
        }
    }
}
