package app.compose.coroutines

import app.composer.image.BlobCommitted
import app.composer.image.LeaseOwnerKey
import app.composer.image.LeaseTargetBinding
import app.composer.image.reservationTransfer
import com.lannerix.jennamessages.compose.NewConversationActivity

/**
 * Hands the committed image blob to its lease target through the composer's image lease store.
 */
internal suspend fun imageLeaseTask(
    activity: NewConversationActivity,
    committed: BlobCommitted,
    owner: LeaseOwnerKey,
    target: LeaseTargetBinding,
): Any? {
    val store = activity.composerImageLeaseStore
    // The store runs the transfer under its lock, moving the lease onto the owner and target.
    return store.runSafely { store.reservationTransfer(committed, target, owner) }
}
