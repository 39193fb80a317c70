/*
 * Names a conversation for notification actions by thread, address and optional subscription.
 */
package app.notification.helpers

data class NotificationConversationAction(
    val threadId: Long,
    val address: String?,
    val subscriptionId: Int?,
)
