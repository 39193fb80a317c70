package com.lannerix.jennamessages.thread

import android.util.Log
import com.lannerix.jennamessages.R
import app.composer.image.BlobCommitted
import app.composer.image.ComposerImageToken
import app.composer.image.ImageLeaseStore
import app.composer.image.LeaseHandle
import app.composer.image.LeaseReleaser
import app.composer.image.OutgoingReleased
import app.composer.image.OutgoingTransferred
import app.composer.image.OutgoingTransferring
import app.composer.image.ProviderAdopting
import composer.ProviderPending
import composer.RemovalChecked
import app.composer.image.RemovalConfirmed
import app.composer.image.StoreAccessor
import app.draft.CarrierPolicyUnavailableFailure
import failure.InvalidDestinationFailure
import app.draft.InvalidMessageFailure
import app.draft.PolicyUnavailable
import app.draft.RejectedFailures
import group.ConversationBinding
import group.PartList
import image.ImageLeaseGate
import kotlinx.coroutines.Job
import app.messaging3.BlockedState
import messaging.CallbackFailureEntry
import messaging.CleanupFailed
import messaging.CleanupSkipped
import app.messaging3.ComposerImageOutgoingFence
import app.messaging3.ComposerTarget
import app.messaging3.ConversationItem
import messaging.Delivered
import app.messaging3.DirectSms
import app.messaging3.DraftFailure
import app.messaging3.DraftState
import messaging.Dropped
import messaging.EditableDraft
import app.messaging3.ImageAttachmentSpec
import messaging.NoRecipient
import app.messaging3.OperationOwned
import messaging.Pending
import app.messaging3.PendingTarget
import app.messaging3.PromotionState
import app.messaging3.QueuedOperation
import app.messaging3.RecipientMarker
import app.messaging3.RetainedOperation
import app.messaging3.RoutingState
import messaging.SendAction
import app.messaging3.SendAsSms
import app.messaging3.SmsDraftState
import app.messaging3.UiEvent
import outgoing.OutgoingTextSms
import app.sms.Accepted
import app.sms.ConversationInputs
import app.sms.DispatchFailed
import app.sms.PersistenceFailed
import app.sms.Rejected
import sms.SecurityFailure
import sms.SendResult
import app.sms.SmsDraftRepository
import threads.threadRecipientsFor
import app.ui.AccentActivity

class ConversationActivity : AccentActivity() {
    private var isLoading: Boolean = false
    private var draftSendBlocked = false
    private var draftAttachBlocked = false
    private var directMmsEditRequired = false
    private var directMmsOwnershipBlocked = false

    private var lastSeenTimestamp: Long = 0L
    /**
     * Generation counter. A draft load applies text only if it started at the current value.
     */
    private var draftVersion: Long = 0L

    private lateinit var binding: ConversationBinding
    private var suppressTextWatcher: Boolean = false
    private lateinit var draftRepository: SmsDraftRepository
    private lateinit var groupMmsComposerWorkflow: PartList
    private val imageLeaseGate = ImageLeaseGate()

    private var draftLoadJob: Job? = null
    private var composerSendJob: Job? = null
    private var attachmentLauncher: Job? = null
    private var imageSendJob: Job? = null

    private var activeLoadRequest: ConversationItem? = null
    private var composerImageLease: StoreAccessor? = null
    private var inFlightImageLease: ComposerTarget? = null
    private var pendingRequest: ComposerImageOutgoingFence? = null
    private var composerImageToken: ComposerImageToken? = null
    private var attachmentLeaseStore: LeaseReleaser? = null
    private lateinit var composerImageLeaseStore: ImageLeaseStore
    private var conversation: ConversationInputs? = null
    private var currentDraftKey: ComposerTarget? = null

    private var composerBodyTarget: ComposerTarget? = null
    private var composerBodyAwaitingFirstTarget: Boolean = false
    private var composerBodyRestoreInvalid: Boolean = false
    private var composerDraftDirty: Boolean = false

    private suspend fun resolveComposerBody(
        target: ComposerTarget,
        image: StoreAccessor?,
        text: String,
    ): String? {
        when (image) {
            is LeaseHandle -> return text
            is BlobCommitted -> return text
            is ProviderAdopting -> {
                // An adopting provider image keeps the typed text only when the composer is still
                // on this target with matching text. Otherwise the image's own body wins.
                if (currentDraftKey != target || !matchesComposerText(target, text)) {
                    return image.body.text
                }
                return text
            }
            is ProviderPending -> return image.body?.text ?: text
            else -> Unit
        }
        if (currentDraftKey == target && matchesComposerText(target, text)) {
            return text
        }
        // This returns null when no conversation is loaded, or when the thread is not an editable
        // draft.
        val loadedConversation = conversation ?: return null
        val state = groupMmsComposerWorkflow.fetchThreadState(
            threadRecipientsFor(loadedConversation.threadId, target),
        )
        if (state is EditableDraft) {
            // An editable thread with no draft yields an empty body, not null.
            return state.draft?.text ?: ""
        }
        return null
    }

    private fun applySendResult(
        result: SendResult,
        recipient: DirectSms,
        text: String,
        requestId: Long,
        method: SendAction,
    ) {
        when (result) {
            is Accepted -> {
                val threadId = conversation?.threadId
                // A result for a different thread, recipient, text or request id is not applied.
                // The list is only refreshed.
                if (threadId == null || !isCurrentSendRequest(threadId, recipient, text, requestId)) {
                    showStatus(R.string.status_refresh_failed)
                    refreshMessages(false, false)
                    return
                }
                when (method) {
                    SendAction.OPEN_DIRECT_MMS -> {
                        directMmsOwnershipBlocked = true
                        showStatus(R.string.status_mms_editor_destroyed)
                    }

                    SendAction.PRESERVE -> {
                        // Cancelling the send job and bumping draftVersion makes any load started
                        // earlier fail the generation check at 326, so it cannot refill the
                        // cleared composer.
                        composerSendJob?.cancel()
                        draftVersion++
                        suppressTextWatcher = true
                        try {
                            binding.messageInput.text?.clear()
                        } finally {
                            suppressTextWatcher = false
                        }
                        composerBodyTarget = recipient
                        composerBodyAwaitingFirstTarget = false
                        composerBodyRestoreInvalid = false
                        composerDraftDirty = false
                        hideSpinner()
                        refreshMessages(false, false)
                    }

                    SendAction.RENDER_MMS -> {
                        sendMessage(recipient, text, requestId)
                        startSend(recipient, true)
                    }

                    SendAction.REQUIRE_NEW_ATTACHMENT -> {
                        directMmsOwnershipBlocked = true
                        directMmsEditRequired = true
                        showStatus(R.string.status_mms_edit_required)
                        refreshMessages(false, false)
                    }
                }
            }

            is Rejected -> {
                // Rejected, persistence-failed and dispatch-failed sends are all queued again
                // under the same request id.
                showSendError(result.reason)
                queueMessage(recipient, text, requestId)
            }

            is PersistenceFailed -> {
                // Only a security failure gets its own message. Every other persistence failure
                // shows the refresh-failed status.
                val messageRes = if (result.reason == SecurityFailure) {
                    R.string.error_mms_draft_security
                } else {
                    R.string.status_refresh_failed
                }
                showStatus(messageRes)
                queueMessage(recipient, text, requestId)
            }

            is DispatchFailed -> {
                showStatus(R.string.status_refresh_failed)
                queueMessage(recipient, text, requestId)
                refreshMessages(false, false)
            }
        }
    }

    private fun applyDispatchOutcome(
        recipient: DirectSms,
        text: String,
        requestId: Long,
        decision: UiEvent,
    ) {
        when (decision) {
            is SendAsSms -> markFailed()

            is QueuedOperation -> when (decision.shadowCleanup) {
                // Delivered, skipped or pending shadow cleanup still sends. Dropped or failed
                // cleanup marks the message failed.
                Delivered, CleanupSkipped, Pending -> sendMessage(recipient, text, requestId)
                Dropped, is CleanupFailed -> markFailed()
            }

            is RetainedOperation -> {
                // An exact retained draft marks the message failed instead of showing a reason and
                // queueing.
                if (decision.exactDraft != null) {
                    markFailed()
                } else {
                    val messageRes = when (val failure = decision.failure) {
                        is RoutingState -> when (val result = failure.reason) {
                            is CarrierPolicyUnavailableFailure -> OutgoingTextSms.resourceFor(
                                PolicyUnavailable(result.reason),
                            )
                            is InvalidDestinationFailure -> R.string.error_message_invalid_destination
                            is InvalidMessageFailure -> OutgoingTextSms.resourceFor(
                                RejectedFailures(result.failures),
                            )
                        }
                        NoRecipient -> R.string.error_no_recipients
                        is DraftState, is SmsDraftState -> R.string.status_mms_edit_required
                        is PromotionState -> R.string.status_mms_editor_destroyed
                    }
                    showStatus(messageRes)
                    queueMessage(recipient, text, requestId)
                }
            }
        }
    }

    private fun applyDraftResult(result: SendResult) {
        when (result) {
            is Accepted -> {
                hideSpinner()
                refreshMessages(false, false)
            }

            is Rejected -> showSendError(result.reason)

            is PersistenceFailed -> {
                val messageRes = if (result.reason == SecurityFailure) {
                    R.string.error_mms_draft_security
                } else {
                    R.string.status_refresh_failed
                }
                showStatus(messageRes)
            }

            is DispatchFailed -> {
                showStatus(R.string.status_refresh_failed)
                refreshMessages(false, false)
            }
        }
    }

    /**
     * The && terms bind before ||. A ProviderPending counts as settled only without a source, and
     * a RemovalConfirmed only with RemovalChecked proof.
     */
    private fun isSettledLease(image: StoreAccessor?): Boolean =
        image is LeaseHandle ||
            image is BlobCommitted ||
            image is ProviderPending && image.source == null ||
            image is RemovalConfirmed && image.proof == RemovalChecked

    private suspend fun loadGroupDraft(
        thread: ComposerTarget,
        forceApply: Boolean,
        loadGeneration: Long,
        targetGeneration: PendingTarget,
    ) {
        val loadedConversation = conversation ?: return
        val scheme = groupMmsComposerWorkflow.fetchThreadState(
            threadRecipientsFor(loadedConversation.threadId, thread),
        )
        // The thread state was fetched across a suspension. If the composer moved to another
        // thread or the target generation changed, this result is stale and is dropped.
        if (currentDraftKey != thread || !imageLeaseGate.matchesTarget(targetGeneration)) return
        when (scheme) {
            is EditableDraft -> {
                val parts = composerImageLease
                // While an outgoing image is pending or in transfer, the draft is held: sending is
                // blocked, loading is shown and the composer image is cleared. The group-sending
                // status appears only when a request is pending.
                if (pendingRequest != null ||
                    parts is OutgoingTransferring ||
                    parts is OutgoingTransferred ||
                    parts is OutgoingReleased
                ) {
                    isLoading = true
                    draftSendBlocked = true
                    setRefreshing(true)
                    applyComposerImage(thread, null)
                    if (pendingRequest != null) {
                        showStatus(R.string.status_group_sending)
                    }
                    return
                }
                // Loading ends here only when no attachment launcher is running. Otherwise the
                // spinner stays on.
                if (isLoading && attachmentLauncher == null) {
                    isLoading = false
                    setRefreshing(false)
                    if (draftSendBlocked) {
                        draftSendBlocked = false
                        if (draftAttachBlocked) {
                            showStatus(R.string.status_attachment_required)
                        } else {
                            hideSpinner()
                        }
                    }
                }
                val draft = scheme.draft
                if (shouldSyncComposerImage(thread)) {
                    acquireComposerImage(thread, draft, loadGeneration, targetGeneration)
                }
                // The staleness check is repeated after the image acquisition and before any
                // composer text is written.
                if (currentDraftKey != thread || !imageLeaseGate.matchesTarget(targetGeneration)) {
                    return
                }
                // The loaded draft only fills an untouched, empty composer of the current load.
                if (forceApply && loadGeneration == draftVersion &&
                    binding.messageInput.text.isNullOrEmpty() && !composerDraftDirty && draft != null
                ) {
                    setComposerText(thread, draft.text)
                }
                val currentText = binding.messageInput.text?.toString() ?: ""
                val loadedText = draft?.text
                var attachBlocked = draftAttachBlocked
                val sendable = scheme.attachments.map { entry -> isSendable(thread, entry) }
                // Empty text, or text equal to the loaded draft, clears the attachment block.
                // Edited text is blocked when any attachment is not known to be unsendable, so a
                // null result counts as sendable.
                if (currentText.isEmpty() || currentText == loadedText) {
                    attachBlocked = false
                } else if (sendable.any { it != false }) {
                    attachBlocked = true
                }
                draftAttachBlocked = attachBlocked
                if (!isLoading) {
                    setRefreshing(false)
                }
                // An attachment block forces the refresh indicator off, even while loading.
                if (draftAttachBlocked) {
                    setRefreshing(false)
                    showStatus(R.string.status_attachment_required)
                }
                if (!draftAttachBlocked && currentText.isNotEmpty()) {
                    if (currentText == draft?.text) {
                        // When the text is exactly the loaded draft, the draft is not sent again
                        // if its attachment already matches the active request. With no request,
                        // that means the draft has no parts.
                        val hasExistingAttachment = when (val req = activeLoadRequest) {
                            null -> draft?.parts.isNullOrEmpty()
                            is CallbackFailureEntry -> false
                            is ImageAttachmentSpec -> draft?.parts?.firstOrNull() == req.attachment
                        }
                        if (hasExistingAttachment) return
                    }
                    // The version is bumped before launching so older loads stop applying text to
                    // the composer.
                    draftVersion++
                    launchSend(currentText, draftVersion)
                }
            }
            is OperationOwned -> {
                // The in-flight lease is dropped only when no token or composer lease holds the
                // image and the gate holds a marker for this thread.
                if (inFlightImageLease == thread && composerImageToken == null && composerImageLease == null &&
                    imageLeaseGate.hasMarker(RecipientMarker(thread))
                ) {
                    inFlightImageLease = null
                }
                isLoading = true
                draftSendBlocked = true
                restoreComposerImage(thread)
                val blockedUntil = scheme.operation
                val text = binding.messageInput.text?.toString().orEmpty()
                // Empty text never blocks attaching.
                draftAttachBlocked = if (text.isEmpty()) {
                    false
                } else {
                    val hasBlockingAttachment = isSendable(thread, blockedUntil)
                    // A null sendability result counts as blocking here, unlike the check at 337.
                    text.isNotEmpty() && hasBlockingAttachment != false
                }
                setRefreshing(true)
                showStatus(R.string.status_attachment_send_in_progress)
            }
            is BlockedState -> {
                isLoading = true
                draftSendBlocked = true
                draftAttachBlocked = !binding.messageInput.text?.toString().isNullOrEmpty()
                setRefreshing(true)
                showStatus(R.string.status_group_sending)
            }
            is DraftFailure -> {
                Log.e("ConversationActivity", "Group MMS draft load failed: ${scheme.reason}")
                // The failure is always logged, but the status is shown only if the composer is
                // still on this thread.
                if (currentDraftKey == thread) {
                    showStatus(R.string.status_message_sms_draft_load_failed)
                }
            }
        }
    }
}
