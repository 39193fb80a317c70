/*
 * Collects slots, recipients, text, attachments, size and progress for a draft promotion.
 */
package app.mms2

internal data class PromotionChildren(
    val slots: ArrayList<PromotionChildSlot>,
    val recipients: ArrayList<String>,
    val text: String,
    val attachments: ArrayList<DraftAttachment>,
    val messageSizeBytes: Long,
    val progress: MmsDraftPromotionPlan.Progress
)
