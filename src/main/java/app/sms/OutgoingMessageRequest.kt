/*
 * Plain data for an outgoing SMS: address, body, subscription id and timestamp in milliseconds.
 */
package app.sms

data class OutgoingMessageRequest(
    val address: String,
    val body: String,
    val subscriptionId: Int,
    val timestampMillis: Long,
)
