package composer

import app.composer.image.ImageLeaseStore
import app.composer.image.LeaseReleaser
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
)
