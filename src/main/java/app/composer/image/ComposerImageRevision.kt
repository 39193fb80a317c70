/*
 * Names one revision as a positive message id plus a transaction id.
 */
package app.composer.image

internal data class ComposerImageRevision(
    val messageId: Long,
    val transactionId: ComposerImageTransactionId,
) {
    /**
     * A message id of 0 or less is refused.
     */
    init { require(messageId > 0) }
    override fun toString() =
        "ComposerImageProviderRevision(" +
            "messageId=$messageId, transactionId=$transactionId)"
}
