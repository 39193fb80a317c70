/*
 * Immutable holder for four strings: a stable token plus outbox, subscription and expected
 * transaction ids.
 */
package mms.staging

internal data class EncodedCorrelation(
    val stableToken: String,
    val providerOutboxId: String,
    val subscriptionId: String,
    val expectedTransactionId: String,
)
