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
import app.composer.image.ComposerImageToken
import app.composer.image.LeaseHandle
import app.composer.image.RemovalConfirmed
import app.composer.image.RemovalProof.CallbackIdentity
import app.composer.image.commitImage
import app.composer.image.confirmRemoval
import app.composer.image.releaseBlob
import app.messaging3.Removed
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
    /** The lease kept for [thread]'s recipients when it is the one holding [token]; null otherwise. */
    private suspend fun leaseFor(thread: ThreadRecipients, token: ComposerImageToken): Pair<LeaseOwnerKey, StoreAccessor>? {
        val ready = (validateRecipients(thread) as? ReadyLeaseState)?.value ?: return null
        val lease = (leaseStore.lookupLease(ready.ownerKey) as? LeaseResolved)?.value as? StoreAccessor ?: return null
        return if (lease.store.token == token) ready.ownerKey to lease else null
    }

    /**
     * On leaving the screen, the composer image [token] (leased for [thread]) goes into the thread's
     * group draft with [body] (saveImageDraft): AdoptedImageResult, or FailedWithReason.
     */
    internal suspend fun adoptImage(target: ComposerTarget, thread: ThreadRecipients, token: ComposerImageToken, body: String): IntentState {
        val (ownerKey, _) = leaseFor(thread, token) ?: return FailedWithReason(LoadError.LEASE_MISSING)
        return saveImageDraft(target, thread.threadId to target, ownerKey, body)
    }

    /**
     * On leaving with no draft to keep the image: the draft keeps only [body] (nothing is written for
     * an empty one) and the private image [token] is removed (commit, confirm by CallbackIdentity,
     * release the blob): Removed, or FailedWithReason.
     */
    internal suspend fun adoptBlank(target: ComposerTarget, thread: ThreadRecipients, token: ComposerImageToken, body: String): IntentState {
        val (_, lease) = leaseFor(thread, token) ?: return FailedWithReason(LoadError.LEASE_MISSING)
        if (body.isNotEmpty() && workflow.saveDraft(thread, body, System.currentTimeMillis(), emptyList()) is SendFailure) {
            return FailedWithReason(LoadError.DRAFT_OWNERSHIP_BLOCKED)
        }
        val removed = leaseStore.runSafely {
            val committed = if (lease is LeaseHandle || lease is BlobCommitted) (leaseStore.commitImage(lease) as? LeaseResolved)?.value else lease
            val pending = committed as? PendingLease ?: return@runSafely LeaseConflict
            val confirmed = (leaseStore.confirmRemoval(pending, CallbackIdentity) as? LeaseResolved)?.value as? RemovalConfirmed
                ?: return@runSafely LeaseConflict
            leaseStore.releaseBlob(confirmed)
        }
        return if (removed is LeaseResolved) Removed(CallbackIdentity) else FailedWithReason(LoadError.LEASE_MISSING)
    }
    // endregion C
}
