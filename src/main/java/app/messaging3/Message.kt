/*
 * Holds one message row: ids, optional address, body, two timestamps, read flag, subscription id
 * and state.
 */
package app.messaging3

data class Message(
    val id: Long,
    val threadId: Long,
    val address: String?,
    val body: String,
    val timestampMillis: Long,
    val sentTimestampMillis: Long,
    val isRead: Boolean,
    val subscriptionId: Int,
    val state: MessageState
)
