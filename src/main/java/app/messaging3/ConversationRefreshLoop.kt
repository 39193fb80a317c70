package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.delay

// Ticks the activity's recording-seconds counter once per second, forever.
suspend fun refreshConversationLoop(activity: ConversationActivity) {
    // First tick comes a full second after start; cancelling the coroutine ends the loop.
    delay(1000L)
    while (true) {
        activity.recordingSeconds++
        activity.updateAttachmentViews()
        delay(1000L)
    }
}
