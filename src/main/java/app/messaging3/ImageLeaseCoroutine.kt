/*
 * Restores a composer image from its stored lease. The lease is looked up by the target's owner
 * key, and the outcome is reported to the activity's imageLeaseGate under the given key. A found
 * accessor must pass owner and binding checks, a reservation and a gate transition, and only a
 * RecoverAuthority result applies the image. Every gate write is guarded by isActive(key). The
 * finally block always clears attachmentJob and refreshes status and controls.
 */
package app.messaging3

import app.composer.image.LeaseNotFound as AbsentOutcome
import app.composer.image.PrivateBlobCorrupt as BlobCorruptState
import app.composer.image.PrivateBlobMissing as BlobMissingState
import app.composer.image.LeaseResolved
import app.composer.image.LeaseOwnerKey
import app.composer.image.StoreAccessor
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity
import conversation.LeaseReleased as LeaseRelease
import conversation.ProcessOutcome

// Looks up the composer image lease for the target's owner key and records the outcome on the activity's lease gate.
internal suspend fun imageLeaseCoroutine(
    target: GroupMmsComposerLeaseTarget,
    activity: ConversationActivity,
    key: LeaseOwnerKey,
    leaseKey: GroupMms,
) {
    // Non-null only for a resolved lease or a missing or corrupt blob state; it decides whether
    // the apply block runs and which refresh path is taken.
    var result: StoreAccessor? = null
    // Set only when a gate record call returns LeaseRelease; while it is false, the finally block
    // records FAILED for a key that is still active.
    var shouldRefresh = false
    try {
        val ownerKey = target.ownerKey
        val store = activity.composerImageLeaseStore
        val lookup = store.lookupLease(ownerKey)
        when {
            lookup is LeaseResolved -> result = lookup.value as StoreAccessor
            // Missing and corrupt blob states still yield an accessor, so they go through the same
            // owner, binding and reservation checks as a resolved lease.
            lookup is BlobMissingState -> result = lookup.state
            lookup is BlobCorruptState -> result = lookup.state
            // No lease stored: record it as missing
            lookup == AbsentOutcome -> {
                if (activity.imageLeaseGate.isActive(key)) {
                    val record = activity.imageLeaseGate.record(key, ProcessOutcome.LEASE_MISSING, activity.currentDraftKey as? GroupMms)
                    shouldRefresh = record is LeaseRelease
                    activity.tryClearState()
                }
                // Shown whenever the open draft is not the one this lease belongs to, even if the
                // gate key is no longer active.
                if (activity.currentDraftKey != leaseKey) {
                    activity.showStatus(R.string.status_reopen_conversation_composer)
                }
            }
            else -> {
                // Any other lookup outcome leaves result null, records FAILED and flags the
                // restore as invalid.
                if (activity.imageLeaseGate.isActive(key)) {
                    activity.imageLeaseGate.record(key, ProcessOutcome.FAILED, activity.currentDraftKey as? GroupMms)
                    activity.composerImageRestoreInvalid = true
                    activity.showStatus(R.string.status_image_lease_pending)
                }
            }
        }
        // A found lease must belong to this owner and binding before it is reserved and applied
        if (result != null && activity.imageLeaseGate.isActive(key)) {
            val accessor = result
            var applied = false
            // A mismatch on either field skips the reservation and falls through to the FAILED
            // branch below.
            if (accessor.store.ownerKey == ownerKey && accessor.store.targetBinding == target.binding) {
                if (activity.imageLeaseGate.reserve(key, activity.toLeaseKey(leaseKey, accessor))) {
                    val input = activity.toLeaseSource(accessor, true)
                    val source = activity.buildTargetFromInput(leaseKey)
                    val transition = activity.imageLeaseGate.transition(key, input, source, activity.currentDraftKey as? GroupMms)
                    // Any other transition result leaves applied false, so the lease ends up
                    // recorded as FAILED.
                    if (transition is RecoverAuthority) {
                        activity.applyComposerImage(leaseKey, accessor)
                        activity.pendingImageTarget = leaseKey
                        shouldRefresh = activity.imageLeaseGate.record(key, ProcessOutcome.LEASE_RETAINED, activity.currentDraftKey as? GroupMms) is LeaseRelease
                        applied = true
                    }
                }
            }
            if (!applied) {
                activity.imageLeaseGate.record(key, ProcessOutcome.FAILED, activity.currentDraftKey as? GroupMms)
                activity.composerImageRestoreInvalid = true
                activity.showStatus(R.string.status_outgoing_image_not_queued)
            }
        }
        if (shouldRefresh) {
            // A null result with shouldRefresh set can only come from the missing-lease branch,
            // which schedules a refresh instead of reloading the conversation.
            if (result == null && activity.currentDraftKey == leaseKey) {
                activity.scheduleRefresh(false)
            } else if (!activity.composerImageRestoreInvalid && activity.currentDraftKey == leaseKey) {
                activity.loadConversation(leaseKey)
            }
        }
    } finally {
        // This also runs when an exception escapes the try block, so an active key is never left
        // without a recorded outcome unless a refresh was already due.
        if (!shouldRefresh && activity.imageLeaseGate.isActive(key)) {
            activity.imageLeaseGate.record(key, ProcessOutcome.FAILED, activity.currentDraftKey as? GroupMms)
        }
        activity.attachmentJob = null
        activity.updateStatusText()
        activity.updateControls()
    }
}
