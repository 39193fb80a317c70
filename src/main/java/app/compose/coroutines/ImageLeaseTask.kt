package app.compose.coroutines

import app.composer.image.BlobCommitted
import app.composer.image.LeaseOwnerKey
import app.composer.image.LeaseTargetBinding
import app.composer.image.ReservationTransfer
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
    // The store runs the transfer and is also passed into it along with the owner; the last
    // argument is null.
    return store.runSafely(ReservationTransfer(committed, target, store, owner, null))
}
