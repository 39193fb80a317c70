package app.messaging3

private object LeaseItemComparator : G0.c_2<LabeledItem>() {
    override fun a(old: LabeledItem, new: LabeledItem): Boolean {
        // a compares whole items with ==, so any field change makes them differ.
        return old == new
    }

    override fun b(old: LabeledItem, new: LabeledItem): Boolean {
        // b compares only labels, so items with equal labels match here even if other fields
        // differ.
        return old.label() == new.label()
    }
}
