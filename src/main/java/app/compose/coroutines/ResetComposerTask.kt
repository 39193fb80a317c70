package app.compose.coroutines

import com.lannerix.jennamessages.compose.NewConversationActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun resetComposerTask(
    ledger: Job?,
    activity: NewConversationActivity,
    composer: Job?,
): Any? {
    // Ledger work is handled and the pending lookup cleared before the composer is touched.
    if (ledger != null) {
        ledger.cancelAndJoin()
    }
    activity.pendingLookupJob = null
    // Waits for the composer work to stop before its state is cleared.
    if (composer != null) {
        composer.cancelAndJoin()
    }
    activity.shareJob = null
    activity.importingShare = false

    // The result is read as a Boolean by returnToMainTask.
    return activity.tryReleaseImage()
}
