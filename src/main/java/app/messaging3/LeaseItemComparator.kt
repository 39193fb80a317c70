package app.messaging3

import androidx.recyclerview.widget.DiffUtil

private object LeaseItemComparator : DiffUtil.ItemCallback<LabeledItem>() {
    override fun areContentsTheSame(old: LabeledItem, new: LabeledItem): Boolean {
        // areContentsTheSame compares whole items with ==, so any field change makes them differ.
        return old == new
    }

    override fun areItemsTheSame(old: LabeledItem, new: LabeledItem): Boolean {
        // areItemsTheSame compares only labels, so items with equal labels match here even if other fields
        // differ.
        return old.label() == new.label()
    }
}
