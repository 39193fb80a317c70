package com.lannerix.jennamessages.thread

import android.app.role.RoleManager
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.ui.AccentActivity
import composer.ActivityConversationBinding
import composer.GroupMmsComposerImageLeaseCoordinator
import conversation.ActiveLease
import app.messaging3.ActiveSubscription
import conversation.ComposerDraft
import conversation.ComposerTicket
import conversation.ConversationRef
import app.messaging3.ConversationRepository
import conversation.DraftCache
import conversation.DraftImageFound
import conversation.DraftImageMissing
import conversation.GateEntered
import conversation.GateRejected
import conversation.ImageGateKey
import conversation.ImageGateState
import conversation.PendingConversationRef
import conversation.Provider
import conversation.SendingThreadState
import app.messaging3.ThreadAdapter
import conversation.ThreadConversationRef
import conversation.ThreadStateHolder
import draftimages.lookupDraftImage
import drafts.draftKeyOf
import app.messaging3.PendingTarget
import app.composer.image.AbsentOutcome
import app.composer.image.BlobState
import app.composer.image.ComposerImageProvider
import app.composer.image.ImageLeaseStore
import image.LeaseGranted
import image.LeaseInUse
import app.composer.image.LeaseOwnerKey
import image.LeaseRecovered
import app.composer.image.LeaseReleaser
import app.composer.image.OutgoingReleased
import app.composer.image.OutgoingTransferred
import app.composer.image.OutgoingTransferring
import app.composer.image.StoreAccessor
import app.sms.ConversationInputs
import java.util.ArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.messaging2.MessageHandler
import app.mms2.ThreadRecipients
import smsrole.DefaultSmsStatus

class ConversationActivity : AccentActivity() {

    var attachmentsLocked = false
    var composerImageOutgoing = false
    var isLoading = false
    var deferSend = false
    var lastSeenTimestamp = 0L
    lateinit var binding: ActivityConversationBinding
    var composerBodyTargetSet = false
    var conversationState: ConversationRepository? = null
    lateinit var groupMmsComposerImageLeaseCoordinator: GroupMmsComposerImageLeaseCoordinator
    var activeLoadRequest: ThreadStateHolder? = null
    var composerImageLease: StoreAccessor? = null
    var pendingRequest: Provider? = null
    var messageHandler: MessageHandler? = null
    var composerImageOwner: LeaseOwnerKey? = null
    var composerImageRestoreHalted = false
    lateinit var messageAdapter: ThreadAdapter
    var composerImageCoordinator: ComposerImageProvider? = null
    lateinit var composerImageLeaseStore: ImageLeaseStore
    var composerImageStore: LeaseReleaser? = null
    var conversation: ConversationInputs? = null
    var currentDraftKey: ConversationRef? = null
    var composerBodyTarget: ConversationRef? = null
    var composerBodyAwaitingFirstTarget = false
    var hasRequestTimestamp = false
    var attachmentLauncher: Job? = null
    var attachmentJob: Job? = null
    var loadJob: Job? = null
    var sendJob: Job? = null
    var deleteJob: Job? = null
    var refreshJob: Job? = null
    var committedTicket: ThreadStateHolder? = null
    var pendingImageTarget: ConversationRef? = null
    var composerImageTarget: ConversationRef? = null
    var draftVersion = 0L
    val imageLeaseGate = PendingTarget()
    val capabilityChecker = PendingTarget()
    var pendingDraftResult: List<ActiveSubscription> = emptyList()

    fun hideBanner() {
        binding.banner.setVisibility(View.GONE)
    }

    suspend fun restoreComposerImage(
        target: ConversationRef,
        thread: ThreadRecipients?,
        generation: Long,
        ticket: ComposerTicket,
    ) {
        // A newer draftVersion means another draft load has started since this restore was
        // scheduled, so this one is dropped.
        if (generation != draftVersion) return
        val gate = imageLeaseGate
        // The ticket must still be current and any active lease must belong to the ticket's target
        val ticketIsLive = gate.isCurrent(ticket) &&
            ((gate.current as ActiveLease?)?.owner?.let { it.target == ticket.target } ?: true)
        if (!ticketIsLive || composerImageRestoreHalted) return
        val pendingTarget = pendingImageTarget
        // Only one target may have an image handoff pending; a restore for any other target gives
        // way to it.
        if (pendingTarget != null && pendingTarget != target) return
        // An image that is being sent, committed or already owned is never replaced by a restore.
        if (sendJob?.isActive == true || committedTicket != null || composerImageOwner != null ||
            activeLoadRequest is SendingThreadState
        ) return
        val threadId = conversation?.threadId ?: return
        val image = when (val lookup = lookupDraftImage(draftKeyOf(threadId, target))) {
            is DraftImageFound -> lookup.image
            is DraftImageMissing -> {
                showComposerError(target, 2131886244)
                return
            }
        }

        var state = composerImageLease
        if (state == null) {
            state = when (val outcome = composerImageLeaseStore.restore(image.token)) {
                is LeaseGranted -> outcome.value as StoreAccessor
                is LeaseRecovered -> outcome.state
                is LeaseInUse -> {
                    // The store suspended, so the ticket is checked again before the in-use lease
                    // is claimed.
                    if (!gate.isCurrent(ticket)) return
                    if (!gate.claim(composerImageClaimOf(target, outcome.state))) return
                    val inUse = outcome.state
                    setComposerImage(inUse)
                    composerImageOwner = inUse.lease.owner
                    composerImageTarget = target
                    // The image is shown as in use elsewhere, and every later restore stops at the
                    // halted check until the flag is cleared.
                    composerImageRestoreHalted = true
                    showMessage(2131886188)
                    renderComposerImage()
                    updateSendButton()
                    return
                }
                else -> {
                    // Only AbsentOutcome goes on with no stored state; any other unexpected
                    // outcome is reported and stops the restore.
                    if (outcome != AbsentOutcome) {
                        showComposerError(target, 2131886188)
                        return
                    }
                    null
                }
            }
            // Another enterTarget may have replaced the ticket while the store was restoring.
            if (!gate.isCurrent(ticket)) return
        }

        // Group threads without a stored image acquire a fresh lease through the gate
        if (state == null && !thread?.members.isNullOrEmpty()) {
            when (val entry = gate.begin(target, ticket)) {
                is GateEntered -> {
                    pendingImageTarget = target
                    val outcome = composerImageLeaseStore.acquire(image.token, image.kind)
                    // The gate lease is released on failure so a later begin is not blocked; the
                    // error is shown only if the user is still on this ticket.
                    if (outcome !is LeaseGranted) {
                        gate.release(entry.lease)
                        if (gate.isCurrent(ticket)) {
                            showComposerError(target, 2131886198)
                        }
                        return
                    }
                    val acquired = outcome.value as StoreAccessor
                    if (!gate.confirm(entry.lease, composerImageClaimOf(target, acquired))) return
                    val transferred = gate.transfer(entry.lease, currentDraftKey as? ThreadConversationRef)
                    gate.release(entry.lease)
                    setComposerImage(acquired)
                    composerImageOwner = acquired.lease.owner
                    composerImageTarget = target
                    // Without a transfer the acquired image is shown as is, and the session and
                    // group coordinator steps are skipped.
                    if (!transferred) {
                        renderComposerImage()
                        updateSendButton()
                        return
                    }
                    state = acquired
                }
                GateRejected -> return
            }
        }

        // There is no stored image and none was acquired, so the composer drops the pending load
        // and shows an empty image slot.
        if (state == null) {
            activeLoadRequest = null
            refreshSendState()
            renderComposerImage()
            updateSendButton()
            return
        }
        // A lease whose token or kind differs from the draft's image belongs to another image and
        // is not attached.
        if (state.lease.token != image.token || state.lease.kind != image.kind) {
            showComposerError(target, 2131886283)
            return
        }
        if (!gate.claim(composerImageClaimOf(target, state))) {
            showComposerError(target, 2131886283)
            return
        }
        setComposerImage(state)
        composerImageOwner = state.lease.owner
        composerImageTarget = target
        // An image that is already outgoing is resumed rather than restored, with attachments
        // locked and the composer busy until the send settles.
        if (state is OutgoingTransferring || state is OutgoingTransferred || state is OutgoingReleased) {
            acquireImageSessionFor(target, state)
            attachmentsLocked = true
            composerImageOutgoing = true
            setComposerBusy(true)
            resumeOutgoingImage(target, state)
            renderComposerImage()
            updateSendButton()
            return
        }
        // In a group thread, a blob that has no MMS part yet is rebuilt from its content; anything
        // else is restored through its lease owner.
        val result = if (!thread?.members.isNullOrEmpty() && state is BlobState && state.blob.mmsPart == null) {
            groupMmsComposerImageLeaseCoordinator.restoreBlob(target, draftKeyOf(threadId, target), state.blob.content)
        } else {
            groupMmsComposerImageLeaseCoordinator.restoreLease(target, draftKeyOf(threadId, target), state.lease.owner)
        }
        // The coordinator call may suspend, so the result is applied only if the ticket is still
        // current.
        if (!gate.isCurrent(ticket)) return
        applyGroupLease(target, result)
        renderComposerImage()
        updateSendButton()
    }

    /** Takes the image gate for [session]; fails while the same key is finished or another key is still live. */
    fun acquireImageSession(session: Provider): Boolean {
        val key = imageKeyOf(session)
        val gate = capabilityChecker
        val current = gate.current as ImageGateKey?
        if (current != null) {
            // The same key may take the gate again unless it has already finished.
            if (current == key) {
                val imageState = gate.active as ImageGateState?
                if (imageState == ImageGateState.RELEASED || imageState == ImageGateState.DISCARDED) {
                    return false
                }
            } else {
                // A different key takes over only once the current one is released or discarded,
                // and any pending value is cleared.
                val imageState = gate.active as ImageGateState?
                if (imageState != ImageGateState.RELEASED && imageState != ImageGateState.DISCARDED) {
                    return false
                }
                gate.current = key
                gate.active = ImageGateState.READY
                gate.pending = null
            }
        } else {
            gate.current = key
            gate.active = ImageGateState.READY
        }
        pendingRequest = session
        return true
    }

    fun acquireImageSessionFor(target: ConversationRef, state: StoreAccessor): Boolean {
        // A released outgoing image is keyed by its source token; every other state is keyed by
        // its lease token.
        val token = if (state is OutgoingReleased) state.sourceToken else state.lease.token
        return acquireImageSession(Provider(target, token, state.lease.owner))
    }

    fun hasSubscription(subscriptionId: Int): Boolean {
        val list = pendingDraftResult
        if (!list.isEmpty()) {
            for (element in list) {
                if (element.subscriptionId == subscriptionId) return true
            }
        }
        return false
    }

    fun isDefaultSmsReady(): Boolean {
        val context = applicationContext
        val systemService = context.getSystemService(RoleManager::class.java)
        // The app must both have the SMS role available and hold it before the permissions are
        // checked.
        if (!systemService.isRoleAvailable("android.app.role.SMS")) {
            return false
        }
        if (!systemService.isRoleHeld("android.app.role.SMS")) {
            return false
        }
        val list = ArrayList<String>()
        val permissions = DefaultSmsStatus.REQUIRED_PERMISSIONS
        var i = 0
        // Exactly six entries of REQUIRED_PERMISSIONS are read, so a shorter array throws and
        // extra entries are ignored.
        while (i < 6) {
            val permission = permissions[i]
            val missing = D.b_2.checkSelfPermission(context, permission) != 0
            i++
            if (missing) {
                list.add(permission)
            }
        }
        // The app counts as ready only when none of the six permissions is missing.
        if (list.isEmpty()) {
            return true
        }
        return false
    }

    fun subscriptionLabel(subscription: ActiveSubscription): String {
        // slotIndex starts at zero, so slot 0 is shown as 1.
        val slotNumber = subscription.slotIndex + 1
        val name = subscription.displayName
        if (name.isBlank()) {
            return getString(2131886654, slotNumber)
        }
        return getString(2131886652, slotNumber, name)
    }

    fun enterTarget(target: ConversationRef, fromUser: Boolean) {
        // The draft version is captured now so the launched load can tell whether it has gone
        // stale.
        val generation = draftVersion
        val enterGeneration: Long? = when (target) {
            is PendingConversationRef -> {
                // Every target bumps lastSeenTimestamp, but only a pending target passes it on and
                // defers sending.
                lastSeenTimestamp += 1L
                deferSend = true
                updateSendButton()
                lastSeenTimestamp
            }
            is ThreadConversationRef -> {
                lastSeenTimestamp += 1L
                deferSend = false
                null
            }
        }
        val gate = imageLeaseGate
        val ticket: ComposerTicket? = when (target) {
            is PendingConversationRef -> {
                // A pending target carries no ticket and clears the active one.
                gate.active = null
                null
            }
            is ThreadConversationRef -> {
                // A new ticket only becomes active while no handoff is pending
                val created = ComposerTicket(gate.nextTicketId++, target)
                if (gate.pending == null) {
                    gate.active = created
                }
                created
            }
        }
        // Only the latest target's load may run.
        attachmentJob?.cancel(null)
        attachmentJob = lifecycleScope.launch {
            loadComposerTarget(target, fromUser, generation, enterGeneration, ticket)
        }
    }

    fun loadTimeline(showLoading: Boolean, scrollToEnd: Boolean) {
        val inputs = conversation ?: return
        val threadId = inputs.threadId
        attachmentLauncher?.cancel(null)
        // A cached draft is shown only while the list is empty, so rows that are already on screen
        // stay until the load finishes.
        val adapterEmpty = messageAdapter.itemCount == 0
        val draft: ComposerDraft? = if (adapterEmpty) {
            synchronized(DraftCache.lock) {
                DraftCache.cache[threadId]
            }
        } else {
            null
        }
        if (draft != null) {
            showTimeline(draft, scrollToEnd)
        } else if (showLoading && adapterEmpty) {
            binding.loadingView.setVisibility(View.VISIBLE)
            binding.messageList.setVisibility(View.GONE)
            binding.emptyView.setVisibility(View.GONE)
            binding.errorView.setVisibility(View.GONE)
        }
        attachmentLauncher = lifecycleScope.launch {
            loadThreadTimeline(threadId, scrollToEnd, draft)
        }
    }

}
