package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import lease.ImageLeaseTicket

internal suspend fun ConversationActivity.resetState(accepted: ImageLeaseTicket, rejected: ComposerTarget) {
    // Runs to completion even if the calling job has been cancelled.
    withContext(NonCancellable) { adoptGroupMmsImageLease(target = rejected, providedTicket = accepted) }
    // Cleared only after the attach finishes, then controls are refreshed to match.
    loadJob = null
    updateControls()
}
