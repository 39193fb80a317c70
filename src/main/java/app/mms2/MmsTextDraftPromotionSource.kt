/*
 * Holds a draft's message id, transaction id, expected thread and source seconds, plus a private
 * token.
 */
package app.mms2

data class MmsTextDraftPromotionSource(
    val messageId: Long,
    val draftTransactionId: String,
    val expectedThreadId: Long,
    val sourceDateSeconds: Long,
    private val token: String,
) {
    /**
     * Both secret fields print as <redacted>; equality still compares them.
     */
    override fun toString(): String =
        "MmsTextDraftPromotionSource(messageId=$messageId, draftTransactionId=<redacted>, " +
            "expectedThreadId=$expectedThreadId, sourceDateSeconds=$sourceDateSeconds, token=<redacted>)"
}
