/*
 * Draft state pairing a draft with its header, printed as Owned.
 */
package app.mms2

internal data class OwnedDraft(
    val draft: MmsDraftMessage,
    val header: MmsTextDraftHeaderRow,
) : DraftState2 {
    override fun toString(): String = "Owned(draft=$draft, header=$header)"
}
