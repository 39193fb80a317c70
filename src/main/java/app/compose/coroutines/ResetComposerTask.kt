package app.compose.coroutines

import com.lannerix.jennamessages.compose.NewConversationActivity
import q5.C0_2
import q5.F_2

internal suspend fun resetComposerTask(
    ledger: C0_2?,
    activity: NewConversationActivity,
    composer: C0_2?,
): Any? {
    // Ledger work is handled and the pending lookup cleared before the composer is touched.
    if (ledger != null) {
        F_2.i(ledger)
    }
    activity.pendingLookupJob = null
    // Waits for the composer work to stop before its state is cleared.
    if (composer != null) {
        F_2.i(composer)
    }
    activity.shareJob = null
    activity.importingShare = false

    // The result is read as a Boolean by returnToMainTask.
    return activity.tryReleaseImage()
}
