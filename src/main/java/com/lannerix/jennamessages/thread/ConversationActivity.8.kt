package com.lannerix.jennamessages.thread

import android.util.Log
import com.lannerix.jennamessages.R
import app.composer.image.AbsentOutcome
import composerimage.ComposerImageLease
import composerimage.ComposerImageOrchestrator
import app.composer.image.ComposerImageToken
import app.composer.image.ImageLeaseStore
import app.composer.image.LeaseOwnerKey
import app.composer.image.OutgoingReleased
import app.composer.image.OutgoingTransferred
import app.composer.image.OutgoingTransferring
import app.composer.image.PageResult
import databinding.ActivityConversationBinding
import databinding.GroupMmsComposerImageLeaseCoordinator
import lease.ImageLeaseGate
import outgoing.GroupMmsComposerImageOutgoingCoordinator
import q5.C0_2
import app.sms.Failure
import app.sms.InvalidInput
import sms.Saved
import app.sms.SmsDraftRepository
import sms.SmsThread
import staging.stagedImageFor
import app.messaging3.AdoptedImageResult
import app.messaging3.ComposerImageOutgoingFence
import app.messaging3.ComposerTarget
import app.messaging3.DirectSms
import thread.DirectSmsMmsActiveSession
import app.messaging3.FailedWithReason
import thread.ImageRequestState
import thread.LeaseGateState
import app.messaging3.LoadError
import app.messaging3.ReadyLeaseState
import app.messaging3.Staged
import app.ui.AccentActivity

class ConversationActivity : AccentActivity() {
    private lateinit var binding: ActivityConversationBinding
    private val imageLeaseGate = ImageLeaseGate()
    private val capabilityChecker = ImageLeaseGate()
    private lateinit var composerImageLeaseStore: ImageLeaseStore
    private var loadJob: C0_2? = null

    private var isLoading = false
    private var loadMore: Boolean = false
    private var isRefreshing: Boolean = false
    private var pendingAction: Any? = null
    private var draftVersion = 0L
    private var composerImageRestoreInvalid = false
    private var pendingRequest: ComposerImageOutgoingFence? = null
    private var subscriptionId: Int? = null
    private var composerImageLease: ComposerImageLease? = null
    private var composerImageToken: ComposerImageToken? = null
    private var composerImageLeaseOwner: LeaseOwnerKey? = null
    private lateinit var draftRepository: SmsDraftRepository
    private lateinit var groupMmsComposerImageLeaseCoordinator: GroupMmsComposerImageLeaseCoordinator
    private lateinit var groupMmsComposerImageOutgoingCoordinator: GroupMmsComposerImageOutgoingCoordinator
    private lateinit var composerImageCoordinator: ComposerImageOrchestrator
    private var pendingImageTarget: ComposerTarget? = null
    private var activeLoadRequest: ImageRequestState? = null
    private var committedTicket: ImageRequestState? = null
    private var directMmsOwnershipBlocked = false
    private var draftSendBlocked = false
    private var draftAttachBlocked = false
    private var attachmentLauncher: C0_2? = null
    private var activeSmsJob: C0_2? = null
    private var draftRestoreJob: C0_2? = null
    private var currentDraftKey: ComposerTarget? = null
    private var composerDraftDirty = false
    private var suppressComposerDraftSave = false
    private var conversation: SmsThread? = null

    private suspend fun persistImageDraft(
        sourceTarget: ComposerTarget, body: String, expectedDraftVersion: Long,
        expectedImage: ImageRequestState?, isResend: Boolean
    ) {
        val lease = composerImageLease
        val ownerKey = lease?.record?.ownerKey ?: (expectedImage as? Staged)?.staged?.ownerKey
        val activeThreadId = conversation?.threadId
        if (lease == null || ownerKey == null || activeThreadId == null) {
            // A status is shown only for a resend whose draft version is still current; otherwise
            // a missing lease, owner key or thread id returns silently.
            if (isResend && expectedDraftVersion == draftVersion) showStatus(R.string.mms_image_no_draft)
            return
        }

        when (val reservation = groupMmsComposerImageLeaseCoordinator.saveImageDraft(
            sourceTarget, activeThreadId to sourceTarget, ownerKey, body
        )) {
            is AdoptedImageResult -> {
                setComposerTargetState(reservation.lease)
                // Equality with expectedImage shows that no other load has replaced the image
                // request while the save was suspended.
                val ownsImageRequest = activeLoadRequest == expectedImage
                val draftImage = reservation.image
                if (ownsImageRequest && committedTicket == null) {
                    // Update the draft reference only if the send has not already
                    // taken ownership of the image request.
                    activeLoadRequest = draftImage
                    updateStatusText()
                }
                // The dirty flag is cleared only if the version, draft key, input text and image
                // all still match what was saved, so edits made during the suspended save keep the
                // draft dirty.
                if (expectedDraftVersion == draftVersion && currentDraftKey == sourceTarget &&
                    binding.messageInput.text?.toString().orEmpty() == body &&
                    activeLoadRequest == draftImage
                ) composerDraftDirty = false
            }
            is FailedWithReason -> {
                Log.e("ConversationActivity", "Group MMS image draft persistence failed: ${reservation.reason}")
                // An ownership block disables sending and attaching and starts a refresh, and
                // these flags are not cleared in this function.
                if (reservation.reason == LoadError.DRAFT_OWNERSHIP_BLOCKED) {
                    directMmsOwnershipBlocked = true
                    draftSendBlocked = true
                    draftAttachBlocked = true
                    setRefreshing(true)
                }
                if (isResend && expectedDraftVersion == draftVersion) showStatus(
                    if (reservation.reason == LoadError.DRAFT_OWNERSHIP_BLOCKED) R.string.mms_image_no_longer_available
                    else R.string.draft_save_failed
                )
            }
            else -> if (isResend && expectedDraftVersion == draftVersion) showStatus(R.string.mms_image_no_draft)
        }
        // Controls are refreshed after every save outcome, including failures, but not after the
        // early return above.
        updateControls()
    }

    // Persists a text-only draft (save, or clear when the body is empty).
    private suspend fun persistTextDraft(
        sourceTarget: DirectSms, body: String, expectedDraftVersion: Long, isResend: Boolean
    ) {
        // A suppressed save, a non-discardable draft or a newer draft version all skip
        // persistence.
        if (suppressComposerDraftSave || !isDraftDiscardable(sourceTarget, body) || expectedDraftVersion != draftVersion) return
        // The input has changed since this body was captured, so saving it would write stale text.
        if ((binding.messageInput.text?.toString().orEmpty()) != body) return

        val activeThreadId = conversation?.threadId ?: return
        val draftUpdate = if (body.isEmpty()) {
            val repository = draftRepository
            // A thread id of 0 or less is rejected as invalid input.
            if (activeThreadId <= 0L) Failure(
                InvalidInput("threadId")
            ) else repository.runOperation(
                "delete draft"
            ) { repository.deleteStoredDraft(activeThreadId) }
        } else draftRepository.saveDraft(activeThreadId, sourceTarget.address, body)
        if (draftUpdate is Saved &&
            expectedDraftVersion == draftVersion &&
            currentDraftKey == sourceTarget &&
            binding.messageInput.text?.toString().orEmpty() == body
        ) composerDraftDirty = false
        // A failure is reported only for a current resend while no attachment launcher is active.
        if (
            draftUpdate is Failure &&
            expectedDraftVersion == draftVersion && attachmentLauncher == null &&
            isResend
        ) {
            Log.e("ConversationActivity", "Draft persistence failed: ${draftUpdate.reason}")
            showStatus(R.string.draft_save_failed)
        }
    }

    private suspend fun acquireComposerImage(
        target: ComposerTarget,
        fallbackLease: ComposerImageLease?
    ) {
        val threadId = conversation?.threadId ?: return
        val pending = pendingRequest
        val lease = fallbackLease ?: composerImageLease
        val onSuccess = pending?.target ?: target
        // A pending fence is reused as is; otherwise one is built only from an outgoing lease,
        // taking the source token from a released lease and the record token from the other two
        // states. Any other lease returns without recovering.
        val identity = pending ?: when (lease) {
            is OutgoingReleased, is OutgoingTransferring, is OutgoingTransferred ->
                ComposerImageOutgoingFence(
                    onSuccess,
                    if (lease is OutgoingReleased) lease.sourceToken else lease.record.token,
                    lease.record.ownerKey
                )
            else -> return
        }
        // If the active key cannot be claimed, the restore is marked invalid and the gate is left
        // untouched.
        if (!trySetActiveKey(identity)) {
            composerImageRestoreInvalid = true
            showStatus(R.string.mms_image_editor_invalid)
            return
        }
        val targetSnapshot = toDraftSnapshot(identity)
        val attachedImage = capabilityChecker
        // Only a gate that is READY for this snapshot may start a recovery.
        val activeSession = if (
            attachedImage.snapshot == targetSnapshot && attachedImage.runtimeState == LeaseGateState.READY
        ) {
            // Moving the gate to RECOVERING means a second call for the same snapshot fails the
            // READY check and returns.
            attachedImage.generation += 1L
            DirectSmsMmsActiveSession(targetSnapshot).also {
                attachedImage.session = it
                attachedImage.runtimeState = LeaseGateState.RECOVERING
            }
        } else null
        if (activeSession == null) return

        try {
            val hydrated = composerImageLeaseStore.lookupLeaseFor(identity.imageToken, identity.ownerKey)
            if (hydrated == AbsentOutcome) {
                // A session that is no longer current must not apply this lookup result.
                if (!attachedImage.isCurrent(activeSession)) return
                attachedImage.session = null
                attachedImage.runtimeState = LeaseGateState.MISSING
                composerImageRestoreInvalid = true
                directMmsOwnershipBlocked = true
                draftSendBlocked = true
                setRefreshing(true)
                showStatus(R.string.mms_image_no_longer_available)
                return
            }
            // Only the three outgoing lease states can be recovered; anything else ends the
            // restore.
            val store = (hydrated as? PageResult<*>)?.value as ComposerImageLease?
            if (store !is OutgoingTransferring && store !is OutgoingTransferred && store !is OutgoingReleased) {
                if (attachedImage.release(activeSession)) {
                    composerImageRestoreInvalid = true
                    showStatus(R.string.mms_image_no_longer_available)
                }
                return
            }
            // When the target is queued, the outgoing state is reconciled and the result goes to
            // onSendResult with this session.
            if (queueLeaseTarget(onSuccess, store)) {
                val status = groupMmsComposerImageOutgoingCoordinator.reconcileOutgoing(
                    threadId to onSuccess, identity.ownerKey, store
                )
                onSendResult(onSuccess, status, activeSession)
                return
            }
            if (attachedImage.release(activeSession)) {
                composerImageRestoreInvalid = true
                showStatus(R.string.mms_image_editor_invalid)
            }
        } finally {
            // The session is released on every exit, including early returns and exceptions, after
            // any release made in the branches above.
            attachedImage.release(activeSession)
        }
    }

    // Restores a staged composer image whose lease is still outgoing.
    private suspend fun restoreComposerImage(target: ComposerTarget) {
        val lease = composerImageLease
        // A pending fence or any outgoing lease goes straight to recovery without reading the
        // staged image.
        if (pendingRequest != null || lease is OutgoingTransferring || lease is OutgoingTransferred ||
            lease is OutgoingReleased
        ) {
            acquireComposerImage(target, null)
            return
        }
        val threadId = conversation?.threadId ?: return
        val restored = stagedImageFor(threadId to target) as? ReadyLeaseState ?: return
        val current = restored.value
        val result = composerImageLeaseStore.lookupLease(current.token)
        if (result !is PageResult<*>) return
        val restoredStore = result.value as ComposerImageLease
        // The stored lease must carry the staged token and binding and be transferring or
        // transferred; a released lease is not accepted on this path.
        if (
            restoredStore.record.token != current.token ||
            restoredStore.record.targetBinding != current.binding ||
            (restoredStore !is OutgoingTransferring && restoredStore !is OutgoingTransferred)
        ) return
        composerImageToken = current.token
        composerImageLeaseOwner = restoredStore.record.ownerKey
        pendingImageTarget = target
        queueLeaseTarget(target, restoredStore)
        // restoredStore is passed as the fallback, so acquireComposerImage uses it instead of
        // composerImageLease.
        acquireComposerImage(target, restoredStore)
    }
}
