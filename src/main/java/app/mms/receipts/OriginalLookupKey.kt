/*
 * Cache key pairing an MMS message id with an optional subscription.
 */
package app.mms.receipts

data class OriginalLookupKey(
    val messageId: String,
    val subscriptionId: Int?,
)
