/*
 * Holds the ids, chosen subscription, promotion time and child manifest of a promoted text draft.
 * toString prints every field but outgoingTransactionId, which it masks.
 */
package app.mms2

public class MmsTextDraftPromotionPublication(
    public val messageId: Long,
    public val threadId: Long,
    public val outgoingTransactionId: String,
    public val selectedSubscriptionId: Int,
    public val promotionDateSeconds: Long,
    public val logicalChildren: MmsTextDraftPromotionManifest
) {

    /**
     * logicalChildren is printed through its own toString.
     */
    override fun toString(): String =
        "MmsTextDraftPromotionPublication(" +
                "messageId=$messageId, " +
                "threadId=$threadId, " +
                "outgoingTransactionId=<redacted>, " +
                "selectedSubscriptionId=$selectedSubscriptionId, " +
                "promotionDateSeconds=$promotionDateSeconds, " +
                "logicalChildren=$logicalChildren" +
                ")"
}
