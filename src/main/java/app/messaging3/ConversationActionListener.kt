/*
 * Routes clicks from the conversation screen's controls to the activity. Each control gets its own
 * instance, and the fixed action code chooses the branch in onClick. Every branch reads and writes
 * the activity's composer, draft, image-lease and recorder state directly, and several end with
 * updateControls so the views match the new state. The send branch runs ordered guards before it
 * sends or opens the SIM chooser. The remove branch either releases a pending image request
 * synchronously or launches a coroutine on the activity's lifecycleScope and stores it in loadJob.
 */
package app.messaging3

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import app.messaging3.DialogClickListener as AttachSheetActionListener
import app.messaging3.AudioClickListener as AttachSheetDraftListener
import conversation.ReleaseStatus
import lease.LeaseAction
import lease.LeaseDenied
import lease.LeaseGranted
import lease.TargetLeaseOwner

/**
 * One listener serves several conversation controls, and action picks the behaviour, in the codes
 * the activity hands out: 0 sends (send button), 1 opens the attach sheet, 2 removes the pending
 * file or composer image, 3 drops the audio draft, 4 refreshes (options), 5 stops recording, and
 * any other value discards the recording.
 */
class ConversationActionListener(
    val activity: ConversationActivity,
    val action: Int,
) : View.OnClickListener {
    /**
     * The action code is fixed at construction, so onClick ignores the clicked view, which may be
     * null, and dispatches on action alone.
     */
    override fun onClick(view: View?) {
        when (action) {
            4 -> {
                val oldmessages_options = activity
                oldmessages_options.refreshMessages(true, false)
            }
            0 -> {
                val conversationActivity = activity
                // A null Editable reads as an empty body, and an empty body makes the click do
                // nothing, with no status shown.
                val body = conversationActivity.binding.messageInput.text?.toString().orEmpty()
                if (body.isNotEmpty()) {
                    // A failed composer image restore blocks sending outright, before any draft
                    // check.
                    if (conversationActivity.composerImageRestoreInvalid) {
                        conversationActivity.showStatus(R.string.status_outgoing_image_not_queued)
                    } else {
                        val current = conversationActivity.currentDraftKey
                        // The current draft key is used only while composerImageFlag is set;
                        // otherwise source stays null and the first guard reports that the
                        // composer context is unavailable.
                        val source = if (conversationActivity.composerImageFlag) current else null
                        // Guards are checked in order, and the first match shows its status and
                        // stops the send; only when none match does the else branch send. A direct
                        // draft waits on any load request, image token or lease, while a group
                        // draft waits on hasPendingWork.
                        when {
                            source == null -> conversationActivity.showStatus(R.string.composer_context_unavailable)
                            // The body must be discardable and the draft must be the same one;
                            // either check failing asks the user to reopen the composer.
                            !conversationActivity.isDraftDiscardable(source, body) ||
                                !conversationActivity.isSameDraft(source) ->
                                conversationActivity.showStatus(R.string.status_reopen_conversation_composer)
                            source is DirectSms &&
                                (
                                    conversationActivity.activeLoadRequest != null ||
                                        conversationActivity.composerImageToken != null ||
                                        conversationActivity.composerImageLease != null
                                    ) ->
                                conversationActivity.showStatus(R.string.composer_wait_for_image)
                            source is GroupMms && conversationActivity.hasPendingWork() ->
                                conversationActivity.showStatus(R.string.status_image_lease_pending)
                            source is DirectSms && conversationActivity.directMmsEditRequired ->
                                conversationActivity.showStatus(R.string.composer_edit_resumed_mms)
                            source is DirectSms && conversationActivity.directMmsOwnershipBlocked ->
                                conversationActivity.showStatus(R.string.status_reserved_mms_deferred)
                            // A group draft is blocked only by an active load request for a
                            // different message; with no request, or one for this same draft, the
                            // send goes ahead.
                            source is GroupMms &&
                                conversationActivity.activeLoadRequest?.message.let { message ->
                                    message != null && message != source
                            } ->
                                conversationActivity.showStatus(R.string.status_reopen_conversation_composer)
                            else -> {
                                val subscriptionId = conversationActivity.subscriptionId
                                // Sends at once only when a subscription is already chosen and
                                // hasErrorCode accepts it; otherwise the SIM chooser gets a
                                // ConversationTypeAction holding the source, activity and body.
                                if (subscriptionId != null && conversationActivity.hasErrorCode(subscriptionId)) {
                                    conversationActivity.sendMessage(source, body, subscriptionId)
                                } else {
                                    conversationActivity.showSimChooser(
                                        ConversationTypeAction(source, conversationActivity, body),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            1 -> {
                val conversationActivity = activity
                // Without a current draft no sheet is shown; the draft key captured here is later
                // handed to the audio row's listener.
                val source = conversationActivity.currentDraftKey ?: return
                val view = conversationActivity.layoutInflater.inflate(R.layout.attach_sheet, null, false)

                // Throws NullPointerException naming the resource when a row is absent from the
                // inflated layout, so a missing row fails on the click instead of being left
                // without a listener.
                fun <T : View> requireChild(id: Int): T =
                    ViewBindings.findChildViewById<T>(view, id)
                        ?: throw NullPointerException(
                            "Missing required view with ID: " + view.resources.getResourceName(id),
                        )

                val photoGallery = requireChild<LinearLayout>(R.id.attach_audio_file)
                val textView = requireChild<LinearLayout>(R.id.attach_image)
                val cameraUpload = requireChild<LinearLayout>(R.id.attach_voice_memo)
                val messageUpload = requireChild<LinearLayout>(R.id.attach_sim_choice)
                val messageLabel = requireChild<TextView>(R.id.attach_sim_label)
                val lineAbove = requireChild<View>(R.id.attach_sim_divider)
                val appBottomSheetDialog = BottomSheetDialog(conversationActivity)
                // The cast holds only while the attach_sheet root is a LinearLayout; any other
                // root throws ClassCastException.
                appBottomSheetDialog.setContentView(view as LinearLayout)
                // The attach_image and attach_voice_memo rows share AttachSheetActionListener with
                // codes 0 and 1, while attach_audio_file gets AttachSheetDraftListener bound to
                // the captured draft key.
                textView.setOnClickListener(AttachSheetActionListener(appBottomSheetDialog, conversationActivity, 0))
                cameraUpload.setOnClickListener(AttachSheetActionListener(appBottomSheetDialog, conversationActivity, 1))
                photoGallery.setOnClickListener(AttachSheetDraftListener(appBottomSheetDialog, conversationActivity, source))
                val simSlots = conversationActivity.activeSubscriptions
                // The SIM row and its divider appear only when there is more than one active
                // subscription; with zero or one, both are hidden together.
                if (simSlots.size > 1) {
                    lineAbove.visibility = View.VISIBLE
                    messageUpload.visibility = View.VISIBLE
                    // If no subscription matches the activity's id, including when none is chosen,
                    // the label falls back to the generic chooser title.
                    val selected = simSlots.firstOrNull { it.subscriptionId == conversationActivity.subscriptionId }
                    messageLabel.text =
                        if (selected == null) {
                            conversationActivity.getString(R.string.sim_chooser_title)
                        } else {
                            conversationActivity.subscriptionLabel(selected)
                        }
                    messageUpload.setOnClickListener(AttachSheetActionListener(appBottomSheetDialog, conversationActivity, 2))
                } else {
                    lineAbove.visibility = View.GONE
                    messageUpload.visibility = View.GONE
                }
                appBottomSheetDialog.show()
            }
            2 -> {
                val conversationActivity = activity
                // For a direct draft, removal only drops pendingFile. Every other draft kind goes
                // through image-lease handling, and only while neither load job is active, so a
                // click during a load does nothing.
                if (conversationActivity.currentDraftKey is DirectSms) {
                    conversationActivity.pendingFile = null
                    conversationActivity.updateStatusText()
                    conversationActivity.updateControls()
                } else if (
                    conversationActivity.loadJob?.isActive != true &&
                    conversationActivity.loadJob2?.isActive != true
                ) {
                    val request = conversationActivity.pendingRequest
                    val gate = conversationActivity.imageLeaseGate
                    // A pending request that the capability checker accepts is released
                    // synchronously and the branch returns; otherwise control falls through to the
                    // token and lease paths below.
                    if (request != null) {
                        val snapshot = conversationActivity.toDraftSnapshot(request)
                        val checker = conversationActivity.capabilityChecker
                        if (checker.canAccept(snapshot)) {
                            val store = request.sourceOwnerKey
                            val descriptor = request.imageToken
                            val message = request.target
                            // The lease built from the request's target, owner key and image token
                            // is compared with the gate's lease. A different lease held by the
                            // gate blocks the release, while an equal lease or an empty gate lets
                            // it continue.
                            val lease = Lease(message, store, descriptor)
                            val currentLease = gate.current()
                            if (currentLease != null && currentLease != lease) {
                                conversationActivity.showStatus(R.string.leave_image_gate_busy)
                                return
                            }
                            // The draft key, body target, typed text and whether the active load
                            // request points at this message are read before tryClearState runs,
                            // and the later steps use these saved values.
                            val originalTarget = conversationActivity.currentDraftKey
                            val currentDescriptor = conversationActivity.composerBodyTarget
                            val typedBody = conversationActivity.binding.messageInput.text?.toString().orEmpty()
                            val wasLoadRequest = conversationActivity.activeLoadRequest?.message == message
                            if (!conversationActivity.tryClearState()) {
                                conversationActivity.showStatus(R.string.leave_image_gate_busy)
                                return
                            }
                            // The snapshot is rebuilt after clearing and checked again. If the
                            // checker no longer accepts it, the method returns with pendingRequest
                            // still set and no controls updated.
                            val releasedSnapshot = conversationActivity.toDraftSnapshot(request)
                            val effect =
                                if (!checker.canAccept(releasedSnapshot)) {
                                    null
                                } else {
                                    // Once the release is accepted, the checker's owner is cleared
                                    // and its state is set to DISCARDED. TerminalEffect gets three
                                    // values: whether the composer body was bound to the released
                                    // target, a fixed false, and whether a draft key existed
                                    // before clearing.
                                    checker.owner = null
                                    checker.state = ReleaseStatus.DISCARDED
                                    TerminalEffect(
                                        currentDescriptor == releasedSnapshot.target,
                                        false,
                                        originalTarget != null,
                                    )
                                }
                            if (effect == null) {
                                return
                            }
                            // The typed text is cleared only when the effect asks for it and
                            // isDraftDiscardable accepts the saved text for the released message.
                            val shouldRestoreBody = effect.clearAuthorityBody && conversationActivity.isDraftDiscardable(message, typedBody)
                            conversationActivity.pendingRequest = null
                            conversationActivity.composerImageRestoreInvalid = false
                            // The active load request is dropped only if it pointed at the
                            // released message; a request for any other message survives.
                            if (wasLoadRequest) {
                                conversationActivity.activeLoadRequest = null
                            }
                            if (shouldRestoreBody) {
                                // suppressTextWatcher is raised around the clear so the watcher
                                // can skip this programmatic edit, and finally lowers it even if
                                // clear throws. The body is then rebound to the current draft and
                                // marked clean.
                                conversationActivity.suppressTextWatcher = true
                                try {
                                    conversationActivity.binding.messageInput.text?.clear()
                                } finally {
                                    conversationActivity.suppressTextWatcher = false
                                }
                                conversationActivity.composerBodyTarget = conversationActivity.currentDraftKey
                                conversationActivity.composerDraftDirty = false
                            }
                            conversationActivity.draftSendBlocked = false
                            conversationActivity.draftAttachBlocked = false
                            conversationActivity.directMmsOwnershipBlocked = false
                            conversationActivity.setRefreshing(false)
                            conversationActivity.clearImagePreview()
                            conversationActivity.updateStatusText()
                            conversationActivity.updateControls()
                            if (effect.reloadCurrentTarget) {
                                // The refresh argument is true only when the body was cleared and
                                // the current draft is no longer the released message.
                                conversationActivity.scheduleRefresh(shouldRestoreBody && conversationActivity.currentDraftKey != message)
                            }
                            return
                        }
                    }
                    val token = conversationActivity.composerImageToken
                    val active = conversationActivity.activeLoadRequest
                    // The coroutine removal runs when a token or an active load request exists.
                    // With neither, the click does nothing unless a restore failed or an image
                    // lease is in flight, in which case the lease-gate path below is taken.
                    if (token != null || active != null || (!conversationActivity.composerImageRestoreInvalid && conversationActivity.inFlightImageLease == null)) {
                        if (token == null && active == null) {
                            return
                        }
                        // The draft on the gate's lease comes first; failing that, the active
                        // request's message or else the pending image target is used, and source
                        // may still be null.
                        val source =
                            gate.current()?.draft
                                ?: (if (active != null) active.message else conversationActivity.pendingImageTarget)
                        val body = conversationActivity.binding.messageInput.text?.toString().orEmpty()
                        // The token is taken from the composer token, then the composer image
                        // lease's store, then a Staged active request's descriptor. If all are
                        // null, nothing is launched and the gate is reported busy.
                        val removeToken = token ?: conversationActivity.composerImageLease?.store?.token ?: (active as? Staged)?.descriptor?.token
                        if (removeToken == null) {
                            conversationActivity.showStatus(R.string.leave_image_gate_busy)
                        } else {
                            // The previous send job is detached from the activity and passed to
                            // discardComposerImage, and draftVersion is bumped before launch.
                            val previousSend = conversationActivity.composerSendJob
                            conversationActivity.composerSendJob = null
                            conversationActivity.draftVersion++
                            conversationActivity.committedTicket = active
                            val job =
                                conversationActivity.lifecycleScope.launch(start = CoroutineStart.LAZY) {
                                    conversationActivity.discardComposerImage(removeToken, source, active, body, previousSend)
                                }
                            conversationActivity.loadJob = job
                            conversationActivity.updateControls()
                            job.start()
                        }
                    } else if (conversationActivity.loadJob?.isActive != true) {
                        // The draft is taken from the gate's lease, then the pending image target,
                        // then the in-flight lease, then a GroupMms current draft; a direct draft
                        // key is never used here.
                        val source = gate.current()?.draft
                            ?: conversationActivity.pendingImageTarget
                            ?: conversationActivity.inFlightImageLease
                            ?: conversationActivity.currentDraftKey as? GroupMms
                        if (source == null) {
                            conversationActivity.showStatus(R.string.status_outgoing_image_not_queued)
                        } else {
                            // The gate's lease, or a Marker for source when the gate is empty,
                            // must name the same draft as source, or no removal starts.
                            val leaseCandidate = gate.current() ?: Marker(source)
                            if (leaseCandidate.draft != source) {
                                conversationActivity.showStatus(R.string.status_outgoing_image_not_queued)
                            } else {
                                // A REMOVE lease for the draft must be granted before resetState
                                // runs with the granted ticket; a denial only shows the busy
                                // status.
                                when (val startResult = gate.acquire(LeaseAction.REMOVE, TargetLeaseOwner(leaseCandidate.draft))) {
                                    is LeaseGranted -> {
                                        val epoch = startResult.ticket
                                        conversationActivity.loadJob =
                                            conversationActivity.lifecycleScope.launch {
                                                conversationActivity.resetState(epoch, source)
                                            }
                                        conversationActivity.updateControls()
                                    }
                                    LeaseDenied -> conversationActivity.showStatus(R.string.leave_image_gate_busy)
                                }
                            }
                        }
                    }
                }
            }
            3 -> {
                val conversationActivity = activity
                conversationActivity.audioDraft = null
                conversationActivity.updateAttachmentViews()
                conversationActivity.updateControls()
            }
            5 -> {
                val conversationActivity = activity
                conversationActivity.stopRecording()
            }
            else -> {
                val conversationActivity = activity
                // With no active recorder, the click does nothing. The recorder and its job are
                // detached from the activity before stopping, so later calls see no recording.
                val session = conversationActivity.activeRecorder ?: return
                conversationActivity.activeRecorder = null
                conversationActivity.recordingJob?.cancel()
                conversationActivity.recordingJob = null
                session.recorder.apply {
                    // The stopped flag lets stop, release and file deletion happen at most once
                    // per session; a session that is already stopped only has its views refreshed.
                    if (!session.stopped) {
                        session.stopped = true
                        try {
                            stop()
                        } catch (e: RuntimeException) {
                            // A failed stop still releases the recorder and drops the file
                        }
                        release()
                        session.outputFile.delete()
                    }
                }
                conversationActivity.updateAttachmentViews()
                conversationActivity.updateControls()
            }
        }
    }
}
