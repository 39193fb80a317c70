package composer

import app.composer.image.BlobAbsent
import app.composer.image.BlobCommitted
import app.composer.image.BlobCorrupt
import app.composer.image.BlobFound
import app.composer.image.BlobLookupFailed
import app.composer.image.BlobState
import app.composer.image.IgnoredOutcome
import app.composer.image.ImageLeaseStore
import app.composer.image.LeaseConflict
import app.composer.image.LeaseOwnerKey
import app.composer.image.LeaseReleaser
import app.composer.image.LeaseResolved
import app.composer.image.Loaded
import app.composer.image.PrivateBlobCorrupt
import app.composer.image.PrivateBlobMissing
import app.composer.image.StoreAccessor
import app.messaging3.AdoptedImageResult
import app.messaging3.ComposerTarget
import app.messaging3.FailedWithReason
import app.messaging3.IntentState
import app.messaging3.LoadError
import app.messaging3.Staged
import app.mms2.DraftAttachment
import app.mms2.SendFailure
import app.mms2.ThreadRecipients
import core.GroupMmsComposerWorkflow
import keys.draftKey
import android.net.Uri
import app.composer.image.LeaseNotFound
import app.messaging3.ReadyLeaseState
import images.ImageLeaseId
import images.PrivateReservation
import images.ProviderBackedReservation
import images.ProviderImage
import images.ReservationDetails
import lease.AdoptedMessage
import lease.DraftLoaded
import lease.ImageAdopted
import lease.ImageReleased
import recipients.validateRecipients
import staging.contentReference
import staging.imageIdentity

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
    // region A
    /**
     * The lease kept under [ownerKey] for [target]'s draft in [thread], as the store reconciles it
     * (LeaseResolved with its state, or why not); a lease bound to another thread is a conflict.
     */
    internal suspend fun restoreLease(target: ComposerTarget, thread: ThreadRecipients, ownerKey: LeaseOwnerKey): BlobState {
        val restored = leaseStore.lookupLease(ownerKey)
        val state = (restored as? LeaseResolved)?.value as? StoreAccessor ?: return restored
        return if (state.store.targetBinding?.threadId == thread.threadId) restored else LeaseConflict
    }

    /**
     * A committed image the draft of [thread] has no part for yet: it is restored from its private
     * blob, which must still hold exactly what was committed (missing or corrupt otherwise).
     */
    internal suspend fun restoreBlob(target: ComposerTarget, thread: ThreadRecipients, committed: BlobCommitted): BlobState {
        if (committed.store.targetBinding?.threadId != thread.threadId) return LeaseConflict
        return when (val blob = blobs.inspect(committed.store.token)) {
            is BlobFound -> if (blob.record.second == committed.descriptor) LeaseResolved(committed) else PrivateBlobCorrupt(committed)
            BlobAbsent -> PrivateBlobMissing(committed)
            BlobCorrupt -> PrivateBlobCorrupt(committed)
            BlobLookupFailed -> IgnoredOutcome
        }
    }
    // endregion A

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
    /**
     * Gives the composer a lease on the image part [partId] that [thread]'s group draft already
     * holds (provider backed): the lease kept for the thread's recipients, carrying the draft
     * image's identity and content id, with the draft's recipients.
     */
    internal suspend fun adoptProviderImage(target: ComposerTarget, thread: ThreadRecipients, partId: Long): Any =
        adoptDraftImage(thread, partId, providerBacked = true)

    /** As [adoptProviderImage], for a private blob staged from the draft's image [imageId]: the blob must still be there. */
    internal suspend fun adoptImage(target: ComposerTarget, thread: ThreadRecipients, imageId: ImageLeaseId): Any =
        adoptDraftImage(thread, imageId.value, providerBacked = false)

    private suspend fun adoptDraftImage(thread: ThreadRecipients, partId: Long, providerBacked: Boolean): Any {
        val draft = (workflow.loadDraft(thread) as? DraftLoaded)?.draft ?: return LeaseNotFound
        val ready = (validateRecipients(thread) as? ReadyLeaseState)?.value ?: return LeaseConflict
        val state = (leaseStore.lookupLease(ready.ownerKey) as? LeaseResolved)?.value as? StoreAccessor ?: return LeaseNotFound
        if (!providerBacked && blobs.inspect(state.store.token) !is BlobFound) return BlobAbsent
        val details = ReservationDetails(Uri.parse("content://mms/part/$partId"), partId, ImageLeaseId(partId), null)
        val identity = imageIdentity(draft.attachment)
        val contentId = contentReference(draft.contentLocation)?.contentId
        val reservation = if (providerBacked) ProviderBackedReservation(details, state, identity, contentId, ProviderImage(partId))
            else PrivateReservation(details, state, identity, contentId, ProviderImage(partId))
        return ImageAdopted(reservation, AdoptedMessage(draft.recipients))
    }

    /**
     * Releases the composer's lease on [thread]'s draft image once the draft still holds it at
     * [contentLocation]: the store's release for the thread's owner key ([ImageReleased]), or why not.
     */
    internal suspend fun releaseImage(target: ComposerTarget, thread: ThreadRecipients, partId: Long, contentLocation: String?): Any {
        val draft = (workflow.loadDraft(thread) as? DraftLoaded)?.draft ?: return LeaseNotFound
        if (draft.contentLocation != contentLocation) return LeaseConflict
        val ready = (validateRecipients(thread) as? ReadyLeaseState)?.value ?: return LeaseConflict
        val state = (leaseStore.lookupLease(ready.ownerKey) as? LeaseResolved)?.value as? StoreAccessor ?: return LeaseNotFound
        val released = leaseStore.releaseLease(ready.ownerKey, state.store.token)
        return if (released is LeaseResolved) ImageReleased else released
    }
    // endregion C
}
