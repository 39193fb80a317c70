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
import app.composer.image.PrivateBlobCorrupt
import app.composer.image.PrivateBlobMissing
import app.composer.image.StoreAccessor
import app.messaging3.ComposerTarget
import app.mms2.ThreadRecipients
import core.GroupMmsComposerWorkflow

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
}
