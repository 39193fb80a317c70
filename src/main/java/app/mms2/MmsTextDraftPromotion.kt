package app.mms2

/** An MMS text draft published as an outgoing MMS: the promoted row, its thread, and what it was promoted with. */
data class MmsTextDraftPromotion(
    val messageId: Long,
    val threadId: Long,
    val outgoingTransactionId: String,
    val selectedSubscriptionId: Int,
    val promotionDateSeconds: Long,
    val logicalChildren: MmsTextDraftPromotionManifest,
)
