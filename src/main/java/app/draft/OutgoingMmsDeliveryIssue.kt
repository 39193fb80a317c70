/*
 * One failed outgoing MMS delivery, tied to a provider outbox record.
 */
package app.draft

import app.mms3.MmsTransactionId

data class OutgoingMmsDeliveryIssue(
    val providerOutboxId: Long,
    val subscriptionId: Int,
    val expectedTransactionId: MmsTransactionId,
    val reason: FailureCause,
    val recordedAtMillis: Long,
) {
    /**
     * Prints every field except the transaction id, which is shown as <redacted>.
     */
    override fun toString(): String =
        "OutgoingMmsDeliveryIssue(providerOutboxId=$providerOutboxId, subscriptionId=$subscriptionId, " +
            "expectedTransactionId=<redacted>, reason=$reason, recordedAtMillis=$recordedAtMillis)"
}
