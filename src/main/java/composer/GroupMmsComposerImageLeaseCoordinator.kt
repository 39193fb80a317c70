package composer

import app.composer.image.ImageLeaseStore
import app.composer.image.LeaseOwnerKey
import app.composer.image.LeaseReleaser
import app.composer.image.LeaseResolved
import app.composer.image.Loaded
import app.composer.image.StoreAccessor
import app.messaging3.AdoptedImageResult
import app.messaging3.ComposerTarget
import app.messaging3.FailedWithReason
import app.messaging3.IntentState
import app.messaging3.LoadError
import app.messaging3.Staged
import app.mms2.DraftAttachment
import app.mms2.SendFailure
import core.GroupMmsComposerWorkflow
import keys.draftKey

/**
 * Binds the composer image leases of [leaseStore] (blobs kept by [blobs]) to the group MMS drafts
 * of [workflow]. The screen shares the store and the blobs with its composer image provider, so
 * leases are tracked in one place.
 */
class GroupMmsComposerImageLeaseCoordinator internal constructor(
    internal val leaseStore: ImageLeaseStore,
    internal val blobs: LeaseReleaser,
    val workflow: GroupMmsComposerWorkflow,
) {
    // region C
    /**
     * Saves [body] with the composer image leased to [ownerKey] as the group MMS draft of [thread]
     * (its id and target). A draft an outgoing operation owns refuses the write
     * (DRAFT_OWNERSHIP_BLOCKED); a lease or private image that is gone is LEASE_MISSING. The saved
     * draft's image request is the lease's image, staged for [target].
     */
    internal suspend fun saveImageDraft(
        target: ComposerTarget,
        thread: Pair<Long, ComposerTarget>,
        ownerKey: LeaseOwnerKey,
        body: String,
    ): IntentState {
        val lease = (leaseStore.lookupLease(ownerKey) as? LeaseResolved)?.value as? StoreAccessor
            ?: return FailedWithReason(LoadError.LEASE_MISSING)
        val image = (blobs.fetchImage(lease.store.token) as? Loaded)?.record
            ?: return FailedWithReason(LoadError.LEASE_MISSING)
        val saved = workflow.saveDraft(
            draftKey(thread.first, thread.second),
            body,
            System.currentTimeMillis(),
            listOf(DraftAttachment("image/jpeg", image.bytes)),
        )
        if (saved is SendFailure) return FailedWithReason(LoadError.DRAFT_OWNERSHIP_BLOCKED)
        return AdoptedImageResult(lease, Staged(target, image.descriptor))
    }
    // endregion C
}
