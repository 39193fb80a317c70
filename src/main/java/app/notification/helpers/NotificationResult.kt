package app.notification.helpers

/** What posting a notification did. */
sealed interface NotificationResult

data class NotificationPosted(val notificationId: Int) : NotificationResult

object NotificationSkipped : NotificationResult

/** A notification action's intent read back: the conversation to act on, or why it is refused. */
internal sealed interface ActionResult
