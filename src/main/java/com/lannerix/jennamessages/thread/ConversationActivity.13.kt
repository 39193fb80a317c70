package com.lannerix.jennamessages.thread

import android.content.Intent
import android.text.format.Formatter
import androidx.core.view.isGone
import androidx.lifecycle.lifecycleScope
import attachment.ImageLease
import attachment.ImageLeaseOwner
import attachment.ImageToken
import base.BaseActivity
import chat.AttachmentRequest
import chat.ConversationKey
import chat.DirectConversationKey
import chat.DraftConversationKey
import chat.Fence
import chat.FenceReason
import chat.Fenced
import chat.ImageAttachmentRequest
import chat.ImageLeaseKey
import chat.LeaseKey
import chat.MessageAdapter
import chat.MessageItem
import chat.MessageStatus
import chat.NotFenced
import chat.SendRequest
import chat.TargetLeaseKey
import com.lannerix.jennamessages.MainActivity
import com.lannerix.jennamessages.R
import data.Conversation
import databinding.ActivityConversationBinding
import image.ImageCapture
import image.ImageDimensions
import image.ImageSize
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import launcher.ResultLauncher
import lease.LeaseGate
import media.MediaFile
import store.MessageStore

class ConversationActivity : BaseActivity() {
    var isLoading: Boolean = false
    var directMmsEditRequired: Boolean = false
    var draftAttachBlocked: Boolean = false
    var directMmsOwnershipBlocked: Boolean = false
    var deferSend: Boolean = false
    lateinit var binding: ActivityConversationBinding
    var attachmentsHydrated: Boolean = false
    var isLocked: Boolean = false
    var activeLoadRequest: AttachmentRequest? = null
    var composerImageLease: ImageLease? = null
    var pendingRequest: SendRequest? = null
    var attachmentLoader: ResultLauncher? = null
    var composerImageToken: ImageToken? = null
    var audioLauncher: ResultLauncher? = null
    var composerImageLeaseOwner: ImageLeaseOwner? = null
    var composerImageRestoreInvalid: Boolean = false
    var finishRequested: Boolean = false
    var messageStore: MessageStore? = null
    var pendingFile: MediaFile? = null
    var messageAdapter: MessageAdapter? = null
    var audioDraft: MediaFile? = null
    var imageCapture: ImageCapture? = null
    var conversation: Conversation? = null
    var currentDraftKey: ConversationKey? = null
    var pendingSendMessage: Boolean = false
    var pendingLaunchOnStart: Boolean = false
    var composerImageFlag: Boolean = false
    var attachmentJob: Job? = null
    var composerSendJob: Job? = null
    var draftJob: Job? = null
    var resendJob: Job? = null
    var captureJob: Job? = null
    var deleteJob: Job? = null
    var loadJob: Job? = null
    var committedTicket: AttachmentRequest? = null
    var lastTarget: ConversationKey? = null
    var inFlightImageLease: ConversationKey? = null
    var imagePickerTarget: ConversationKey? = null
    var finishJob: Job? = null
    var draftVersion: Long = 0
    val imageLeaseGate: LeaseGate = LeaseGate()
    val capabilityChecker: LeaseGate = LeaseGate()
    var messages: List<MessageItem> = emptyList()

    fun updateControls() {
        val k: ConversationKey? = currentDraftKey
        val jobIsActive: Boolean = captureJob?.isActive == true
                || deleteJob?.isActive == true
                || loadJob?.isActive == true
        val hasInFlightLease: Boolean = inFlightImageLease != null
        val isDirect: Boolean = k is DirectConversationKey
        val metadataPending: Boolean = isDirect
                && (directMmsOwnershipBlocked || deferSend)
        // A draft or resend job counts as a lock while its reference is non-null, whether or not
        // it is still active.
        val locked: Boolean = isLocked
                || draftJob != null
                || resendJob != null
                || isLoading
                || metadataPending
        // Sending is blocked while any restore still points at another target.
        val restoreBlocksSend: Boolean = activeLoadRequest?.target()
            ?.let { target: ConversationKey -> !target.equals(k) } == true
                || ((composerImageToken != null
                    || composerImageLease != null)
                    && imagePickerTarget
                        ?.takeIf { target: ConversationKey -> !target.equals(k) } != null)
                || inFlightImageLease
                    ?.takeIf { target: ConversationKey -> !target.equals(k) } != null
        val sameDraft: Boolean = isSameDraft(k)
        val mediaReady: Boolean = composerImageFlag
                && !locked
                && !jobIsActive
                && !hasInFlightLease
        val sendReady: Boolean = mediaReady
                && !restoreBlocksSend
                && sameDraft
        val composerRestoreActive: Boolean = activeLoadRequest != null
                || composerImageToken != null
                || composerImageLease != null
                || inFlightImageLease != null
                || composerImageRestoreInvalid
        val audioReady: Boolean = (composerRestoreActive || pendingFile != null)
        // For direct conversations, any image restore in progress keeps the send button off.
        val leasePending: Boolean = isDirect
                && composerRestoreActive
        val allowsSmsFallback: Boolean = pendingRequest
            ?.let { request: SendRequest -> capabilityChecker.permits(toDraftSnapshot(request)) }
            ?: false
        val hasMediaSource: Boolean = imageCapture != null
        // The bar is hidden only when the image flag is off and no pending request permits SMS
        // fallback. With no pending request, fallback is false.
        binding.composerBar.isGone = !composerImageFlag && !allowsSmsFallback
        binding.messageInput.isEnabled = mediaReady
        // While a captured image awaits send or discard, only the capture buttons are enabled.
        // Sending also needs non-empty text.
        binding.sendButton.isEnabled = sendReady
                && !jobIsActive
                && !hasMediaSource
                && composerImageToken == null
                && !composerImageRestoreInvalid
                && !leasePending
                && !directMmsEditRequired
                && !draftAttachBlocked
                && !binding.messageInput.text.isNullOrEmpty()
        binding.attachButton.isGone = k == null || !composerImageFlag
        binding.attachButton.isEnabled = sendReady
                && !jobIsActive
                && !hasMediaSource
        // Removing stays possible while locked if fallback is permitted, but there must be a
        // restore or a pending file to remove.
        binding.removeAttachmentButton.isEnabled = (!locked || allowsSmsFallback)
                && !jobIsActive
                && audioReady
        updateAttachmentCapacityStatus()
        binding.restoreDraftButton.isEnabled = !locked
                && audioDraft != null
        binding.captureSendButton.isEnabled = hasMediaSource
        binding.captureDiscardButton.isEnabled = hasMediaSource
    }

    fun updateStatusText() {
        val g: MediaFile? = pendingFile
        // Direct conversations summarize only the pending file and skip the restore state.
        if (currentDraftKey is DirectConversationKey) {
            binding.attachmentStatusBar.isGone = g == null
            g?.let { file: MediaFile ->
                val header: ByteArray = file.headerBytes()
                // Dimensions come from the file header. When they can't be read, the summary shows
                // 0 by 0.
                val dimensions: ImageSize? = ImageDimensions.read(file.mimeType, header)
                binding.attachmentStatusText.text = getString(R.string.composer_status_attachment_summary,
                    Formatter.formatShortFileSize(this,
                        file.bytes.size.toLong()), dimensions?.width ?: 0, dimensions?.height ?: 0)
            }
            return
        }

        val request: AttachmentRequest? = activeLoadRequest
        val restoring: Boolean = composerImageToken != null
                || composerImageLease != null
                || inFlightImageLease != null
        binding.attachmentStatusBar.isGone = request == null
                && !restoring
                && !composerImageRestoreInvalid
        request?.let { pending: AttachmentRequest ->
            binding.attachmentStatusText.text = getString(R.string.composer_status_attachment_summary,
                Formatter.formatShortFileSize(this,
                    pending.sizeBytes()), pending.width(),
                pending.height())
        }
            ?: run {
                // With no request, the bar is visible only because of a restore or an invalid
                // restore, so one of these two messages applies.
                binding.attachmentStatusText.setText(if (composerImageRestoreInvalid)
                    R.string.composer_status_restore_invalid
                else
                    R.string.composer_status_restoring_media)
            }
    }

    /**
     * Both flags are set, so direct sends fail the metadataPending check and the send button stays
     * disabled.
     */
    fun markFailed() {
        directMmsOwnershipBlocked = true
        draftAttachBlocked = true
        showStatus(R.string.conversation_metadata_failed)
        updateControls()
        refreshMessages(false, false)
    }

    fun resendMessage(message: MessageItem, requestId: Int) {
        if (draftJob != null || resendJob != null) return

        // Retry only a failed message that is listed exactly once.
        if (directMmsOwnershipBlocked || deferSend
            || !hasErrorCode(requestId)
            || messages.singleOrNull { item ->
                item.id == message.id
            } != message
            || message.status != MessageStatus.SEND_FAILED)
            return

        // Gate the body on this deferred. An undispatched job runs up to its first suspension
        // before launch returns, so without it sendExistingMessage could start while resendJob is
        // still null and the controls are still unlocked.
        val completion: CompletableDeferred<Unit> = CompletableDeferred()
        // The job starts undispatched and waits until the controls reflect it.
        resendJob = lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
            completion.await()
            sendExistingMessage(message, requestId)
        }
        updateControls()
        // Released only after resendJob is set and updateControls has locked the composer.
        completion.complete(Unit)
    }

    fun finishIfIdle() {
        if (finishJob?.isActive == true) return
        if (deleteJob?.isActive == true) return
        val captureJobToJoin: Job? = captureJob
        val sendJob: Job? = composerSendJob
        val attachmentJobToCancel: Job? = attachmentJob
        // The jobs were captured above and are cleared here so that only releaseAndLeave deals
        // with them.
        composerSendJob = null
        attachmentJob = null
        finishRequested = true
        val gate: LeaseGate = imageLeaseGate
        val current: LeaseKey? = gate.current()
        // Target precedence: the gate's current lease, then the picker target, then the in-flight
        // lease, and last the draft key, which counts only as a DraftConversationKey.
        val target: ConversationKey? = current?.target()
            ?: imagePickerTarget
            ?: inFlightImageLease
            ?: (currentDraftKey as? DraftConversationKey)
        // Lease key precedence: the gate's current key, then a key built from the held lease, then
        // token plus owner. If none applies, a TargetLeaseKey covers only the target. The key is
        // null only when no target was found.
        val leaseKey: LeaseKey? = target?.let { draft: ConversationKey ->
            current ?: run {
                val held: ImageLease? = composerImageLease
                if (held != null) {
                    toLeaseKey(draft, held)
                } else {
                    val token: ImageToken? = composerImageToken
                        ?: (activeLoadRequest as? ImageAttachmentRequest)?.image
                            ?.token
                    val owner: ImageLeaseOwner? = composerImageLeaseOwner
                    if (token != null && owner != null)
                        ImageLeaseKey(draft, owner, token)
                    else
                        null
                }
            } ?: TargetLeaseKey(draft)
        }
        // The fence is taken before the early-exit check below, so the gate is fenced even when
        // the activity leaves directly.
        val fence: Fence? = leaseKey?.let { observed: LeaseKey ->
            when (val result = gate.fence(FenceReason.ROLE_LOSS, observed)) {
                is Fenced -> result.fence
                NotFenced -> null
            }
        }
        // Nothing left to release: go straight back to the main screen.
        if (composerImageToken == null
            && composerImageLease == null
            && captureJobToJoin == null
            && sendJob == null
            && attachmentJobToCancel == null
            && inFlightImageLease == null
            && currentDraftKey !is DraftConversationKey) {
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity and removes the
            // activities above it instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            finish()
            return
        }

        // Storing the job makes the first guard ignore further calls while it is active.
        finishJob = lifecycleScope.launch {
            releaseAndLeave(leaseKey, fence, target, captureJobToJoin, sendJob, attachmentJobToCancel)
        }
    }

    fun scheduleRefresh(force: Boolean) {
        // Reading the lateinit binding before it is set would throw, so early calls are ignored.
        if (!::binding.isInitialized) return
        val draft: ConversationKey = currentDraftKey ?: return
        binding.container
            .post {
                // The draft key is captured when posting, so a refresh queued for a conversation
                // that has since changed is dropped.
                if (currentDraftKey == draft) refreshMessages(force, false)
            }
    }

    fun queueMessage(
        pending: DirectConversationKey,
        subject: String?,
        recordedSnapshot: Long) {
        val current: Conversation = conversation ?: return
        if (!isSameRequest(current.id,
                pending,
                subject,
                recordedSnapshot)
        ) return
        // The counter is bumped before use, so each queued send carries a new, larger version; for
        // example, 4 becomes 5. The caller's recordedSnapshot only serves the match check above.
        launchSend(subject, ++draftVersion)
    }

    fun launchSend(
        subjectDraft: String?,
        recordedSnapshot: Long) {
        val key: ConversationKey = currentDraftKey ?: return
        if (!composerImageFlag || isLoading) return
        // Mirrors metadataPending in updateControls: direct sends stay blocked while ownership is
        // blocked or the send is deferred.
        if (key is DirectConversationKey
            && (directMmsOwnershipBlocked || deferSend)) {
            return
        }
        if (composerImageRestoreInvalid
            || !isDraftDiscardable(key,
                subjectDraft)) return
        // Drafts also wait for pending work, an active capture and any committed ticket.
        if (key is DraftConversationKey) {
            val pendingWork = hasPendingWork()
            val captureInFlight = captureJob?.isActive == true
            val ticketPending = committedTicket != null
            val imageRestoreInvalid = composerImageRestoreInvalid
            if (pendingWork || captureInFlight || ticketPending
                || imageRestoreInvalid)
                return
        }
        // A draft is not sent while a load is still restoring into a different target.
        if (key is DraftConversationKey
            && activeLoadRequest
                ?.target()
                ?.let { target: ConversationKey ->
                    !target.equals(key)
                } == true) {
            return
        }
        // Only one send job is tracked, so the older one is cancelled before it is replaced.
        composerSendJob?.cancel()
        composerSendJob = lifecycleScope.launch {
            persistDraft(key, subjectDraft, recordedSnapshot)
        }
    }
}
