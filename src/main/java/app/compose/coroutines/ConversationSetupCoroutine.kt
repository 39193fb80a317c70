/*
 * Cancels the two given jobs in order and waits for each, clearing the activity's matching job
 * field after each one. It then ends share import on the activity and releases the image.
 */
package app.compose.coroutines

import com.lannerix.jennamessages.compose.NewConversationActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun setupConversation(activity: NewConversationActivity, primary: Job?, secondary: Job?) {
    primary?.cancelAndJoin()
    activity.pendingLookupJob = null
    secondary?.cancelAndJoin()
    activity.shareJob = null
    activity.importingShare = false
    activity.tryReleaseImage()
}
