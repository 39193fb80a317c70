/*
 * Sends a group MMS with a staged composer image as an extension on ConversationActivity. It first
 * checks that the pending image target and lease owner still match the request, and otherwise
 * reports the lease failure. It then resolves the staged image event and either shows a hint,
 * queues and acquires the image for an outgoing event already in progress, or acquires a lease
 * through the coordinator. A committed blob for the current draft then starts or relaunches the
 * send. Status text and controls are refreshed on both exits.
 */
package app.messaging3

import app.composer.image.BlobCommitted
import app.composer.image.ComposerImageToken
import app.composer.image.OutgoingDraftLease
import app.composer.image.OutgoingReleased
import app.composer.image.OutgoingTransferred
import app.composer.image.OutgoingTransferring
import app.composer.image.Unset
import app.mms2.ThreadRecipients
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity

internal suspend fun ConversationActivity.sendMessageCoroutine(
    target: GroupMms,
    leaseTarget: GroupMmsLeaseTarget,
    token: ComposerImageToken
) {
    val ownerKey = composerImageLeaseOwner
    // A mismatch in either the target or the owner key aborts; the image is cleared only when the
    // cached lease reads Unset.
    if (pendingImageTarget != target || ownerKey != leaseTarget.ownerKey) {
        if (ownerKey != null) {
            val mgr = composerImageLeaseStore
            if (mgr.readCached(ownerKey) == Unset) {
                // The lease is gone: drop the composer image and report the pending target again.
                val pendingTarget = pendingImageTarget
                clearComposerImage()
                pendingImageLease = null
                if (pendingTarget != null) {
                    // lostImageTarget is recorded only when tryEmit accepts the event, so a
                    // rejected emission leaves it unchanged.
                    if (imageLeaseEvents.tryEmit(ImageLeaseLost(pendingTarget))) {
                        lostImageTarget = pendingTarget
                    }
                }
            }
        }
        showStatus(R.string.mms_image_lease_failed)
        leaseEventChain = null
        updateStatusText()
        updateControls()
        return
    }
    val event = resolveStagedImage(token, target)
    // Only the lease branch yields a non-null result; the other two yield null, which skips the
    // follow-up send below.
    val phase1Result: SendResult? = when {
        event == null -> {
            composerImageRestoreInvalid = true
            if (pendingRequest != null) {
                showStatus(R.string.message_hint_with_image_pending)
            } else {
                showStatus(R.string.message_hint_with_image)
            }
            null
        }
        event is OutgoingTransferring ||
            event is OutgoingTransferred ||
            event is OutgoingReleased -> {
            queueLeaseTarget(target, event)
            acquireComposerImage(target, event)
            null
        }
        else -> {
            val coordinator = groupMmsComposerImageLeaseCoordinator
            // Only a draft lease without a snapshot takes the fallback path.
            val leaseDirectly = event !is OutgoingDraftLease || event.draft.snapshot != null
            val result = if (leaseDirectly) {
                coordinator.acquireLease(
                    target,
                    ThreadRecipients(
                        target.key,
                        target.recipients
                    ),
                    token
                )
            } else {
                coordinator.acquireLeaseFallback(
                    target,
                    ThreadRecipients(
                        target.key,
                        target.recipients
                    ),
                    token
                )
            }
            handleSendResult(target, result)
            result
        }
    }

    leaseEventChain = null

    // Continues only for an AwaitingIntent whose state is BlobCommitted while the target is still
    // the current draft key.
    val blobState = (phase1Result as? AwaitingIntent)?.state as? BlobCommitted
    if (blobState != null && currentDraftKey == target) {
        val inputText = binding.messageInput.text?.toString().orEmpty()
        if (isLoading) {
            startSend(target, false)
        } else if (inputText.isNotEmpty()) {
            // draftVersion is bumped first, so the launched send carries the new version.
            val version = ++draftVersion
            launchSend(inputText, version)
        }
    }

    updateStatusText()
    updateControls()
}
