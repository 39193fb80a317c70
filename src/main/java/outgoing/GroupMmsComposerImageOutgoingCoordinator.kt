package outgoing

import app.composer.image.ImageLeaseStore
import core.GroupMmsComposerWorkflow

/** Moves a group MMS composer image lease of [leaseStore] into the outgoing message of [workflow]. */
class GroupMmsComposerImageOutgoingCoordinator internal constructor(
    internal val leaseStore: ImageLeaseStore,
    val workflow: GroupMmsComposerWorkflow,
)
