package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity

class NotificationCancelJob(
  private val activity: ConversationActivity,
  private val conversationId: Long,
) {
  suspend fun run() {
    val result = activity.timelineController.markThreadRead(conversationId)
    // The notification is cancelled only when marking read returns SmsProvider.
    if (result == SmsProvider) {
      activity.notificationCoordinator.notificationManager.cancel(conversationId.hashLong())
    }
  }
}
