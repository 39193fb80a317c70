/*
 * Outgoing SMS request whose timestamp defaults to System.currentTimeMillis at construction.
 */
package app.sms

data class SendSmsRequest(
    val address: String,
    val body: String,
    val subscriptionId: Int,
    val timestampMillis: Long = System.currentTimeMillis()
)
