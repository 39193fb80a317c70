/*
 * Groups a draft header row, its child rows and the prepared draft.
 */
package app.mms2

internal data class PromotionProof(
    val header: MmsTextDraftHeaderRow,
    val children: PromotionChildren,
    val prepared: PreparedMmsTextDraft,
)
