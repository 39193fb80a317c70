/*
 * Identifies the message, thread and part that an SMS callback refers to.
 */
package app.sms

data class SmsCallbackIdentity(
    val messageId: Long,
    val threadId: Long,
    val address: String,
    val subscriptionId: Int,
    val partIndex: Int,
    val totalParts: Int
)
