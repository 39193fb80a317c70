package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity

class NotificationCancelJob(
  private val activity: ConversationActivity,
  private val conversationId: Long,
) {
  suspend fun run() {
    val result = activity.timelineController.markThreadRead(conversationId)
    // The notification is cancelled only when both sides were marked read.
    if (result == MarkReadSuccess) {
      activity.notificationCoordinator.notificationManager.cancel(conversationId.hashCode())
    }
  }
}
