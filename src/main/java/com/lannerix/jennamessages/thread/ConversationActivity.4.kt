package com.lannerix.jennamessages.thread

import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import attachment.ComposerAudioAttachment
import app.ui.AccentActivity
import composer.ComposerImageSelection
import composer.ComposerState
import app.composer.image.OutgoingReleased
import app.composer.image.OutgoingTransferred
import app.composer.image.ProviderAdopted
import app.composer.image.StoreAccessor
import app.messaging3.AdapterMessage
import conversation.AttachmentImport
import conversation.ComposerDraft
import app.messaging3.ComposerImageOutgoingFence
import app.messaging3.ComposerNotice
import conversation.ConversationRef
import app.messaging3.ConversationThreadUiContext
import app.messaging3.DirectSms
import app.messaging3.GroupMms
import conversation.KeepPosition
import conversation.LatestMessage
import conversation.LeaseOutcome
import app.messaging3.MessageItem
import app.messaging3.MissingMessage
import conversation.PendingOutgoing
import conversation.ReleaseStatus
import app.messaging3.ReleasedLeaseState
import app.messaging3.Resolved
import app.messaging3.RetainedLeaseState
import app.messaging3.SubscriptionHolder
import app.messaging3.TerminalEffect
import app.messaging3.ThreadAdapter
import app.messaging3.Transport
import databinding.ConversationBinding
import app.activity.g_2
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import lease.LeaseGate
import messaging.ComposerRejected
import messaging.ComposerUnavailable
import app.sms.ConversationInputs
import messaging.DirectMmsHeld
import messaging.DirectMmsReleased
import messaging.SendFailure
import mms.staging.RecorderSession
import recording.RecordingFailure
import mms.staging.RecordingInfoListener
import mms.staging.StartedSession
import settings.SimPreferences
import text.ComposerText
import app.executors.MessagingUtils

class ConversationActivity : AccentActivity() {
    private companion object {
        const val TAG = "ConversationActivity"
    }

    var draftSendBlocked = false
    var draftAttachBlocked = false
    var directMmsOwnershipBlocked = false
    var isLoading = false
    var sendInterrupted = false
    var sendQueued = false
    var lastSeenTimestamp = 0L
    lateinit var binding: ConversationBinding
    var deferSend = false
    var subscriptionHolder: SubscriptionHolder? = null
    var suppressTextWatcher = false
    var hasSavedState = false
    var pendingImport: AttachmentImport? = null
    var activeLease: StoreAccessor? = null
    var pendingOutgoing: PendingOutgoing? = null
    var imageSelection: ComposerImageSelection? = null
    var statusIsError = false
    var simPreferences: SimPreferences? = null
    lateinit var messageAdapter: ThreadAdapter
    var audioDraft: ComposerAudioAttachment? = null
    var composerState: ComposerState? = null
    var activeRecorder: RecorderSession? = null
    var recordingJob: Job? = null
    var recordingSeconds = 0
    var conversation: ConversationInputs? = null
    var currentDraftKey: ConversationRef? = null
    var composerBodyTarget: ConversationRef? = null
    var composerBodyAwaitingFirstTarget = false
    var composerBodyRestoreInvalid = false
    var composerDraftDirty = false
    var hasRequestTimestamp = false
    var requestTimestamp: Long? = null
    var scrollToLatest = false
    var loadJob: Job? = null
    var sendStartJob: Job? = null
    var pendingRequest: Job? = null
    var typingJob: Job? = null
    var simSyncJob: Job? = null
    var refreshJob: Job? = null
    var pendingSendTarget: ConversationRef? = null
    var draftVersion = 0L
    val imageLeaseGate: LeaseGate
    val leaseGate: LeaseGate
    var attachments: List<*> = emptyList<Any?>()
    val resultLauncher: g_2<*>

    fun onSendResult(
        target: ConversationRef,
        outcome: LeaseOutcome,
        fence: ComposerImageOutgoingFence?
    ) {
        val gate = leaseGate
        when (outcome) {
            is ReleasedLeaseState -> {
                // Results for a target other than the pending outgoing send are ignored.
                val pending = pendingOutgoing?.takeIf { it.target == target } ?: return
                val currentKey = currentDraftKey
                val bodyTarget = composerBodyTarget
                // Only act while the gate still holds this send's authority.
                val held = if (fence == null) {
                    val authority = toDraftSnapshot(pending)
                    if (gate.authority == authority) {
                        val status = gate.status
                        status != ReleaseStatus.RELEASED && status != ReleaseStatus.DISCARDED
                    } else {
                        false
                    }
                } else {
                    gate.matches(fence)
                }
                if (!held) return
                val composerText = binding.composerInput.text?.toString() ?: ""
                val importMatches = pendingImport?.target == target
                // When state cannot be cleared, a fenced outcome is passed back to the gate
                // through accept before the error is shown. The pending send and import stay in
                // place.
                if (!tryClearState()) {
                    if (fence != null) {
                        gate.accept(fence)
                    }
                    statusIsError = true
                    showStatus(2131886292)
                    return
                }
                // The gate check is repeated after tryClearState. The winning call sets the status
                // to RELEASED and clears pending, so a repeated outcome for the same authority
                // yields no effect.
                val effect = if (fence == null) {
                    val authority = toDraftSnapshot(pending)
                    if (gate.authority == authority) {
                        val status = gate.status
                        val released = ReleaseStatus.RELEASED
                        if (status != released && status != ReleaseStatus.DISCARDED) {
                            gate.pending = null
                            gate.status = released
                            val releasedTarget = authority.target
                            TerminalEffect(
                                bodyTarget == releasedTarget,
                                currentKey == releasedTarget,
                                currentKey != null
                            )
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    if (gate.matches(fence)) {
                        gate.pending = null
                        gate.status = ReleaseStatus.RELEASED
                        val releasedTarget = fence.authority.target
                        TerminalEffect(
                            bodyTarget == releasedTarget,
                            currentKey == releasedTarget,
                            currentKey != null
                        )
                    } else {
                        null
                    }
                }
                if (effect != null) {
                    // The composer body is cleared only when it still holds the sent image token.
                    val clearAuthorityBody = if (effect.clearAuthorityBody) {
                        // Even when the effect allows it, the body is cleared only if its image
                        // token carries the same imageKey as the released request. Text the user
                        // has since replaced is left alone.
                        ComposerText.findImageToken(composerText)?.imageKey == outcome.request.imageKey
                    } else {
                        false
                    }
                    pendingOutgoing = null
                    statusIsError = false
                    if (importMatches) {
                        pendingImport = null
                    }
                    val keepOwnership = effect.keepOutgoingOwnership
                    if (clearAuthorityBody) {
                        // The watcher is muted so this programmatic clear is not taken as user
                        // editing. The finally block restores it even if clear throws.
                        suppressTextWatcher = true
                        try {
                            binding.composerInput.text?.clear()
                        } finally {
                            suppressTextWatcher = false
                        }
                        composerBodyTarget = currentDraftKey
                        composerDraftDirty = false
                    } else if (keepOwnership) {
                        directMmsOwnershipBlocked = true
                    }
                    if (keepOwnership) {
                        draftSendBlocked = true
                        draftAttachBlocked = true
                        setRefreshing(true)
                        showStatus(2131886279)
                    } else {
                        draftSendBlocked = false
                        draftAttachBlocked = false
                        directMmsOwnershipBlocked = false
                        setRefreshing(false)
                        hideSpinner()
                    }
                    if (effect.reloadCurrentTarget) {
                        // The argument is true only when the body was cleared and the current
                        // draft key now differs from the sent target.
                        scheduleRefresh(clearAuthorityBody && currentDraftKey != target)
                        return
                    }
                }
            }
            is RetainedLeaseState -> {
                if (fence == null || gate.accept(fence)) {
                    val lease = outcome.state
                    // Adopted, transferred and released leases go through the queue; any other
                    // lease is applied to the composer directly.
                    if (
                        lease !is ProviderAdopted &&
                        lease !is OutgoingTransferred &&
                        lease !is OutgoingReleased
                    ) {
                        setComposerTargetState(lease)
                    } else {
                        // If the lease target cannot be queued, the error is shown and send and
                        // attach stay as they were.
                        if (!queueLeaseTarget(target, lease)) {
                            statusIsError = true
                            showStatus(2131886190)
                            return
                        }
                        draftSendBlocked = true
                        draftAttachBlocked = true
                        setRefreshing(true)
                    }
                    // A retained outcome is always logged and reported to the user, even after it
                    // was applied.
                    Log.e(TAG, "Composer image outgoing recovery retained: ${outcome.reason}")
                    showStatus(2131886292)
                    return
                }
            }
        }
    }

    fun showEmptyConversation() {
        binding.errorView.visibility = View.GONE
        binding.emptyView.visibility = View.GONE
        binding.messageList.visibility = View.GONE
        binding.loadingView.visibility = View.VISIBLE
    }

    fun startVoiceRecording() {
        // Only one recording may exist at a time, and none while an audio draft is attached.
        if (audioDraft == null && activeRecorder == null) {
            val onLimitReached = { stopVoiceRecording() }
            // The temp file lives in cacheDir. Every failure in setup releases the recorder and
            // deletes the file, so nothing is left behind.
            val file = File.createTempFile("composer_audio_", ".3gp", cacheDir)
            // Android 12 (S) and later take a Context; older releases use the no-argument
            // constructor.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(this)
            } else {
                MediaRecorder()
            }
            val start = try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                // 60000 ms is a 60 second cap. The info listener is built from stopVoiceRecording,
                // so the limit is handled by the same stop path.
                recorder.setMaxDuration(60000)
                recorder.setOutputFile(file.absolutePath)
                recorder.setOnInfoListener(RecordingInfoListener(onLimitReached))
                recorder.prepare()
                recorder.start()
                StartedSession(RecorderSession(recorder, file))
            } catch (e: Exception) {
                recorder.release()
                file.delete()
                RecordingFailure
            }
            when (start) {
                is StartedSession -> {
                    activeRecorder = start.session
                    recordingSeconds = 0
                    // The counter ticks once per second until activeRecorder becomes null or the
                    // scope is cancelled. Each tick waits at least the delay, so the count trails
                    // real time and 60 ticks take at least the full cap.
                    recordingJob = lifecycleScope.launch {
                        while (isActive && activeRecorder != null) {
                            delay(1000L)
                            recordingSeconds += 1
                            updateStatusText()
                        }
                    }
                    updateAttachmentViews()
                    updateControls()
                }
                RecordingFailure -> showStatus(2131886181)
            }
        }
    }

    fun bindConversationState(state: ComposerDraft, completeResolution: Boolean) {
        // While a specific message is requested, an incomplete state only shows the loading view.
        // This avoids searching a partial list.
        if (requestTimestamp != null && !state.isComplete) {
            showEmptyConversation()
            return
        }
        attachments = state.attachments
        var title = getString(2131886366)
        val resolved = state.contextResolution as? Resolved
        val uiContext: ConversationThreadUiContext
        if (resolved == null) {
            uiContext = ConversationThreadUiContext(title, null, ComposerNotice.CONTEXT_UNAVAILABLE)
        } else {
            val context = resolved.context
            val displayTitle = MessagingUtils.displayTitle(context.recipients).takeUnless { it.isBlank() }
            if (displayTitle != null) {
                title = displayTitle
            }
            val recipients = context.recipients
            // Two or more recipients form a group MMS target. Exactly one with an address forms
            // direct SMS, and none leaves the composer unavailable.
            if (recipients.size > 1) {
                val addresses = recipients.map { it.address }
                uiContext = ConversationThreadUiContext(title, GroupMms(context.id, addresses), null)
            } else {
                val address = recipients.firstOrNull()?.address
                uiContext = if (address == null) {
                    ConversationThreadUiContext(title, null, ComposerNotice.CONTEXT_UNAVAILABLE)
                } else {
                    ConversationThreadUiContext(title, DirectSms(address), null)
                }
            }
        }
        val previousTarget = currentDraftKey
        val currentTarget = uiContext.composerTarget
        currentDraftKey = currentTarget
        val composerText = binding.composerInput.text?.toString() ?: ""
        // An untouched composer follows the new target; typed text adopts the first target it sees.
        if (!hasSavedState && composerText.isEmpty() && !composerDraftDirty) {
            composerBodyTarget = currentTarget
            composerBodyAwaitingFirstTarget = false
            composerBodyRestoreInvalid = false
        } else if (
            !hasSavedState &&
            composerText.isNotEmpty() &&
            composerBodyAwaitingFirstTarget &&
            composerBodyTarget == null &&
            currentTarget != null
        ) {
            composerBodyTarget = currentTarget
            composerBodyAwaitingFirstTarget = false
        }
        // Any target change bumps draftVersion and lastSeenTimestamp and drops the in-progress
        // send start, so work started for the old target can be told apart.
        if (previousTarget != currentTarget) {
            draftVersion += 1L
            sendStartJob?.cancel()
            sendStartJob = null
            sendInterrupted = false
            lastSeenTimestamp += 1L
            sendQueued = false
            isLoading = false
        }
        // The send, attach and ownership blocks are lifted only on a switch to a direct SMS
        // target. A switch to a group target keeps them.
        if (previousTarget != currentTarget && currentTarget is DirectSms) {
            draftSendBlocked = false
            draftAttachBlocked = false
            directMmsOwnershipBlocked = false
        }
        val isDirect = currentTarget is DirectSms
        hasRequestTimestamp = currentTarget != null
        binding.titleText.text = uiContext.title
        binding.composerContainer.visibility = View.VISIBLE
        binding.composerRow.visibility = if (hasRequestTimestamp) View.VISIBLE else View.GONE
        binding.composerNotice.visibility = if (hasRequestTimestamp) View.GONE else View.VISIBLE
        binding.composerNotice.setText(
            when (uiContext.composerNotice) {
                // A null notice and CONTEXT_UNAVAILABLE show the same text.
                null, ComposerNotice.CONTEXT_UNAVAILABLE -> 2131886206
            }
        )
        if (!hasRequestTimestamp) {
            hideSpinner()
        }
        binding.composerInput.isEnabled =
            hasRequestTimestamp &&
            !draftSendBlocked &&
            pendingRequest == null
        // Unlike the input, the send button also needs non-empty text and no held direct MMS
        // ownership.
        binding.sendButton.isEnabled =
            hasRequestTimestamp &&
            !draftSendBlocked &&
            !directMmsOwnershipBlocked &&
            pendingRequest == null &&
            !binding.composerInput.text.isNullOrEmpty()
        updateSubscriptionId()
        updateStatusText()
        updateControls()
        if (!isSameDraft(currentDraftKey) && currentTarget != null) {
            showStatus(2131886283)
        }
        if (!hasSavedState) {
            loadConversation(currentTarget)
        }
        if (previousTarget != currentTarget) {
            loadJob?.cancel()
            if (currentTarget != null) {
                sendStartJob?.cancel()
            }
            // && binds tighter than ||, so this reads !draftSendBlocked || (pendingRequest == null
            // && target is GroupMms). A blocked draft can still start a send for a group target
            // when no request is in flight.
            if (
                !hasSavedState &&
                currentTarget != null &&
                isSameDraft(currentTarget) &&
                (!draftSendBlocked || pendingRequest == null && currentTarget is GroupMms)
            ) {
                // Passing !composerDraftDirty lets the send start treat an untouched draft
                // differently from an edited one.
                startSend(currentTarget, !composerDraftDirty)
            }
        } else if (
            !hasSavedState &&
            pendingRequest == null &&
            currentTarget is GroupMms &&
            isSameDraft(currentTarget)
        ) {
            startSend(currentTarget, false)
        } else if (
            !hasSavedState &&
            pendingRequest == null &&
            sendInterrupted &&
            isDirect &&
            isSameDraft(currentTarget)
        ) {
            startSend(currentTarget, false)
        }

        val targetTimestamp = requestTimestamp
        val scrollToEnd = scrollToLatest || completeResolution
        val items = state.items
        val scrollTarget: Any = if (targetTimestamp == null) {
            if (scrollToEnd) LatestMessage else KeepPosition
        } else {
            // Requested ids must be positive; zero or negative throws IllegalArgumentException.
            if (targetTimestamp <= 0L) {
                throw IllegalArgumentException("targetMessageId must be positive")
            }
            run {
                // Only SMS items whose provider id matches are found. For items [header, message
                // 42] and a request for 42 the target is AdapterMessage(1).
                for (index in 0 until items.size) {
                    val item = items[index]
                    if (item is MessageItem) {
                        val messageId = item.message.id
                        if (messageId.source == Transport.SMS && messageId.providerId == targetTimestamp) {
                            return@run AdapterMessage(index)
                        }
                    }
                }
                MissingMessage(targetTimestamp)
            }
        }
        // A requested message that is not in the list shows a toast and closes the screen without
        // binding the list.
        if (scrollTarget is MissingMessage) {
            requestTimestamp = null
            Toast.makeText(this, 2131886663, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // The request is used once, so later binds keep or follow position instead of jumping
        // back.
        requestTimestamp = null
        binding.errorView.visibility = View.GONE
        binding.loadingView.visibility = View.GONE
        binding.emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        binding.messageList.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        // Scrolling waits for the submit callback, so the index refers to the list that was just
        // applied.
        messageAdapter.submitList(items) { applyScrollTarget(scrollTarget, items) }
        val inputs = conversation
        if (inputs != null) {
            lifecycleScope.launch { markConversationRead(inputs.threadId) }
        }
    }

    fun showRecipientError(target: ConversationRef, messageRes: Int) {
        pendingSendTarget = target
        statusIsError = true
        showStatus(messageRes)
        updateStatusText()
        updateControls()
    }

    fun showSendError(failure: SendFailure) {
        val messageRes = when (failure) {
            DirectMmsHeld -> 2131886302
            DirectMmsReleased -> 2131886361
            ComposerRejected -> 2131886594
            ComposerUnavailable -> 2131886226
        }
        showStatus(messageRes)
    }

    fun isDraftDiscardable(target: ConversationRef, text: String): Boolean {
        // Discardable when untouched and empty, or when the body is already bound to this target
        // and was restored validly.
        return !composerDraftDirty && text.isEmpty() ||
            !composerBodyAwaitingFirstTarget &&
            !composerBodyRestoreInvalid &&
            composerBodyTarget == target
    }
}
