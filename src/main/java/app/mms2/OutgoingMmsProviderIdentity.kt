/*
 * Identifies an outgoing MMS by provider message ID, subscription and transaction ID.
 */
package app.mms2

import app.mms3.MmsTransactionId

internal data class OutgoingMmsProviderIdentity(
    val messageId: Long,
    val subscriptionId: Int,
    val transactionId: MmsTransactionId
) {
    /**
     * The transaction ID is redacted from the string form.
     */
    override fun toString(): String {
        return "OutgoingMmsProviderIdentity(messageId=$messageId, " +
            "subscriptionId=$subscriptionId, transactionId=<redacted>)"
    }
}
