package com.lannerix.jennamessages.thread

import android.text.format.Formatter
import android.view.View
import com.lannerix.jennamessages.R
import composer.ConversationBinding
import composer.GroupMmsComposerWorkflow
import drafts.AudioDraft
import gate.ImageLeaseGate
import images.ComposerImageLeaseStore
import images.FailedReservation
import images.ImageLeaseId
import images.LeaseStored
import images.ProviderBackedReservation
import images.ReleasedReservation
import keys.draftKey
import launch.LaunchHandle
import app.messaging3.ComposerTarget
import lease.ConversationTarget
import lease.DraftLoaded
import lease.ImageAdopted
import lease.ImageBacking
import lease.ImageBound
import lease.ImageLeaseKey
import lease.ImageLeaseTicket
import lease.ImageMissing
import lease.ImageReleased
import lease.LeaseAction
import lease.LeaseDenied
import lease.LeaseEndReason
import lease.LeaseEnded
import lease.LeaseGranted
import lease.LeaseSession
import lease.NoAction
import lease.QueuedLease
import lease.StagedImage
import lease.TargetLeaseOwner
import recording.ActiveRecorder
import staging.contentReference
import staging.imageIdentity
import staging.stagingState
import tasks.TaskHandle
import threads.Conversation
import app.ui.AccentActivity

class ConversationActivity : AccentActivity() {
    lateinit var binding: ConversationBinding
    var leaseSession: LeaseSession? = null
    lateinit var groupMmsComposerWorkflow: GroupMmsComposerWorkflow
    lateinit var groupMmsComposerImageLeaseCoordinator: GroupMmsComposerWorkflow
    var queuedLease: QueuedLease? = null
    var attachmentLauncher: LaunchHandle? = null
    var reservedImageLeaseId: ImageLeaseId? = null
    var audioLauncher: LaunchHandle? = null
    var audioDraft: AudioDraft? = null
    var activeRecorder: ActiveRecorder? = null
    lateinit var composerImageLeaseStore: ComposerImageLeaseStore
    var recordingSeconds: Int = 0
    var conversation: Conversation? = null
    var currentTarget: ComposerTarget? = null
    var draftTask: TaskHandle? = null
    var augmentTask: TaskHandle? = null
    var attachmentTask: TaskHandle? = null
    var leaseTarget: ComposerTarget? = null
    var reservedImageTarget: ComposerTarget? = null
    val imageLeaseGate: ImageLeaseGate = ImageLeaseGate()

    // Every suspension may outlive the lease, so the ticket is re-checked after each one.
    suspend fun adoptGroupMmsImageLease(target: ComposerTarget, providedTicket: ImageLeaseTicket?): Boolean {
        val liveConversation = conversation ?: return false
        // With no current owner the caller's target becomes the owner; an owner held for a
        // different target stops adoption.
        val owner = imageLeaseGate.currentOwner ?: TargetLeaseOwner(target)
        if (owner.target != target) return false
        // A caller-supplied ticket skips acquiring, but it is still checked below in case it is
        // stale or for another target.
        var ticket: ImageLeaseTicket = providedTicket ?: when (val request = imageLeaseGate.acquire(LeaseAction.REMOVE, owner)) {
            is LeaseGranted -> request.ticket
            LeaseDenied -> return false
        }
        if (!imageLeaseGate.isCurrent(ticket) || ticket.owner.target != target) return false
        val transition = imageLeaseGate.transition(
            ticket,
            ImageBacking.MISSING,
            NoAction,
            currentTarget as? ConversationTarget,
        )
        // Moving to MISSING must yield ImageMissing for this same target; any other outcome gives
        // the lease back before bailing out.
        if (transition !is ImageMissing || transition.target != target) {
            releaseLease(ticket)
            return false
        }
        // An owner that is an image key is bound to an earlier image, so its lease is ended and a
        // fresh one is taken under a plain target owner.
        if (owner is ImageLeaseKey) {
            if (imageLeaseGate.end(ticket, LeaseEndReason.LEASE_MISSING, currentTarget as? ConversationTarget) !is LeaseEnded) {
                return false
            }
            tryClearState()
            ticket = when (val request = imageLeaseGate.acquire(LeaseAction.REMOVE, TargetLeaseOwner(target))) {
                is LeaseGranted -> request.ticket
                LeaseDenied -> return false
            }
        }
        queuedLease = null
        leaseTarget = target

        val loaded = groupMmsComposerWorkflow.loadDraft(draftKey(liveConversation.threadId, target))
        if (loaded !is DraftLoaded) {
            releaseLease(ticket)
            return false
        }
        val draft = loaded.draft
        // After a suspension a ticket that is no longer current does not hold the lease, so this
        // returns without releasing it.
        if (!imageLeaseGate.isCurrent(ticket)) return false
        // A missing draft or one with no recipients has nothing to adopt; the lease ends as
        // missing and this still counts as success.
        if (draft == null || draft.recipients.isEmpty()) {
            if (imageLeaseGate.end(ticket, LeaseEndReason.LEASE_MISSING, currentTarget as? ConversationTarget) is LeaseEnded) {
                tryClearState()
                return true
            }
            return false
        }

        val stagedState = stagingState(draftKey(liveConversation.threadId, target)) as? StagedImage
        if (stagedState == null) {
            releaseLease(ticket)
            return false
        }
        val staged = stagedState.image
        leaseTarget = target
        val stored = composerImageLeaseStore.reserve(staged.sourceUri, staged.part)
        if (stored !is LeaseStored) {
            releaseLease(ticket)
            return false
        }
        val reservation = stored.value
        if (!imageLeaseGate.isCurrent(ticket)) return false
        // The reservation must match the staged source and part exactly and carry no error before
        // anything is bound to it.
        if (reservation.details.sourceUri != staged.sourceUri ||
            reservation.details.part != staged.part ||
            reservation.details.error != null
        ) {
            releaseLease(ticket)
            return false
        }
        val reservationKey = toLeaseKey(target, reservation)
        if (!imageLeaseGate.bind(ticket, reservationKey)) {
            releaseLease(ticket)
            return false
        }
        setComposerTargetState(reservation)
        reservedImageLeaseId = reservation.details.imageId
        reservedImageTarget = target

        // Provider-backed reservations adopt by the provider image id, and released or failed ones
        // cannot be adopted at all.
        val adoption = when (reservation) {
            is ProviderBackedReservation -> groupMmsComposerImageLeaseCoordinator.adoptProviderImage(
                target,
                draftKey(liveConversation.threadId, target),
                reservation.image.id,
            )
            is ReleasedReservation, is FailedReservation -> {
                releaseLease(ticket)
                return false
            }
            else -> groupMmsComposerImageLeaseCoordinator.adoptImage(
                target,
                draftKey(liveConversation.threadId, target),
                reservation.details.imageId,
            )
        }
        if (!imageLeaseGate.isCurrent(ticket)) return false
        val adopted = adoption as? ImageAdopted
        if (adopted == null) {
            releaseLease(ticket)
            return false
        }
        val adoptedReservation = adopted.reservation
        if (imageIdentity(draft.attachment) != adoptedReservation.identity) {
            releaseLease(ticket)
            return false
        }
        // toList() makes the recipient check order-sensitive, so the same recipients in another
        // order fail adoption.
        if (contentReference(draft.contentLocation)?.contentId != adoptedReservation.contentId ||
            draft.recipients.toList() != adopted.message.recipients
        ) {
            releaseLease(ticket)
            return false
        }
        val adoptedKey = toLeaseKey(target, adoptedReservation)
        if (!imageLeaseGate.bind(ticket, adoptedKey)) {
            releaseLease(ticket)
            return false
        }
        // Only ImageBound with exactly the adopted key counts; a bind to any other key is treated
        // as failure.
        if (imageLeaseGate.transition(
                ticket,
                ImageBacking.PROVIDER_BACKED,
                NoAction,
                currentTarget as? ConversationTarget,
            ) != ImageBound(adoptedKey)
        ) {
            releaseLease(ticket)
            return false
        }
        setComposerTargetState(adoptedReservation)

        // The draft is loaded again so the adoption is confirmed against what was actually stored.
        val reloaded = (groupMmsComposerWorkflow.loadDraft(draftKey(liveConversation.threadId, target)) as? DraftLoaded)?.draft
        if (reloaded == null) {
            releaseLease(ticket)
            return false
        }
        if (!imageLeaseGate.isCurrent(ticket)) return false
        if (imageIdentity(reloaded.attachment) != adopted.reservation.identity ||
            reloaded.recipients.toList() != adopted.message.recipients
        ) {
            releaseLease(ticket)
            return false
        }
        val released = groupMmsComposerImageLeaseCoordinator.releaseImage(
            target,
            draftKey(liveConversation.threadId, target),
            adopted.reservation.image.id,
            reloaded.contentLocation,
        )
        // The lease ends as released only if the coordinator released the image and the ticket is
        // still current; otherwise it is given back.
        if (released is ImageReleased && imageLeaseGate.isCurrent(ticket)) {
            if (imageLeaseGate.end(ticket, LeaseEndReason.LEASE_RELEASED, currentTarget as? ConversationTarget) !is LeaseEnded) {
                return false
            }
            tryClearState()
            return true
        }
        releaseLease(ticket)
        return false
    }

    fun updateAttachmentViews() {
        val recording = activeRecorder != null
        binding.recordingPanel.visibility = if (recording) View.VISIBLE else View.GONE
        if (recording) {
            val seconds = recordingSeconds
            // For example, 125 seconds shows as "2:05".
            val minutes = seconds / 60
            val remainder = seconds % 60
            binding.recordingTime.text = getString(
                R.string.conservative_conversation_audio_recording_indicator,
                "%d:%02d".format(minutes, remainder),
            )
        }
        val draft = audioDraft
        // The draft panel stays hidden while recording, even when a draft exists.
        binding.audioDraftPanel.visibility = if (recording || draft == null) View.GONE else View.VISIBLE
        if (!recording && draft != null) {
            val size = Formatter.formatShortFileSize(this, draft.bytes.size.toLong())
            // Every MIME type other than audio/amr is labelled 3GPP.
            val format = if (draft.mimeType == "audio/amr") "AMR" else "3GPP"
            binding.audioDraftLabel.text = getString(2131886179, size, format)
        }
    }
}
