/*
 * Bundles a promotion source, its manifest, recipients, text and attachments, taking copies of the
 * lists so later changes by the caller do not reach the plan.
 */
package app.mms2

/** Promotion plan for an MMS text draft; recipients and attachment bytes are copied. */
class DraftPromotionPlan(
    val source: MmsTextDraftPromotionSource,
    val logicalChildren: MmsTextDraftPromotionManifest,
    recipients: List<MmsTextRecipient>,
    val text: String,
    attachments: List<DraftAttachment>,
) {
    /**
     * A new list, so adding or removing entries in the caller's list leaves the plan unchanged.
     */
    val recipients = ArrayList(recipients)
    /**
     * Each attachment is rebuilt from getData, which copies its bytes.
     */
    val attachments = attachments.map { DraftAttachment(it.contentType, it.getData()) }

    override fun toString(): String {
        val recipientCount = recipients.size
        val attachmentCount = attachments.size
        // Prints counts instead of the recipient and attachment lists, and hides the text.
        return "MmsTextDraftPromotionPlan(source=$source, logicalChildren=$logicalChildren, recipientCount=$recipientCount, text=<redacted>, attachmentCount=$attachmentCount)"
    }
}
