/*
 * Inbound message data: sender address, body, received and sent times, subscription, and an
 * optional service center.
 */
package app.sms

data class IncomingMessageRequest(
    val address: String,
    val body: String,
    val receivedTimestampMillis: Long,
    val sentTimestampMillis: Long,
    val subscriptionId: Int,
    val serviceCenterAddress: String?
)
