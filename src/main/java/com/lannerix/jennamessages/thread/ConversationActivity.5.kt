package com.lannerix.jennamessages.thread

import app.ui.AccentActivity
import android.telephony.SubscriptionManager
import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import closables.ClosableUtils
import com.lannerix.jennamessages.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.messaging3.ActiveSubscription
import conversation.CallbackFailureEntry
import app.messaging3.ComposerImageAdoptStarter
import app.messaging3.ComposerImageOutgoingFence
import app.messaging3.ComposerTarget
import app.messaging3.ConversationItem
import app.messaging3.ConversationRepository
import app.messaging3.DirectSms
import conversation.DraftNotDiscardable
import conversation.DraftPending
import conversation.DraftState
import conversation.ExitDenied
import conversation.ExitGranted
import conversation.ExitTrigger
import conversation.GroupImageLeaseStarter
import app.messaging3.GroupMms
import app.messaging3.ImageAttachmentSpec
import app.messaging3.ImageExitStarter
import app.messaging3.InvalidLeaseState
import app.messaging3.Lease
import app.messaging3.Marker
import conversation.MessageRecord
import conversation.OutgoingFenceLoad
import conversation.ProcessOutcome
import app.messaging3.ReadyLeaseState
import app.messaging3.ThreadAdapter
import app.messaging3.ThreadPair
import conversation.ValueHolder
import databinding.ActivityConversationBinding
import databinding.PartList
import app.draft.DispatchRecord
import app.mms2.DraftAttachment
import drafts.DraftFingerprints
import app.mms2.DraftValidation
import app.mms2.Success
import app.mms2.ThreadRecipients
import drafts.Unreconciled
import app.messaging2.MessageHandler
import app.composer.image.ComposerImageToken
import app.composer.image.LeaseOwnerKey
import app.composer.image.StoreAccessor
import app.sms.ConversationInputs
import inputs.ConversationLoader
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import leasegate.ImageLeaseGate
import app.mail.support.MailSupport
import app.messaging.MessagingHelper
import preferences.SimPreferencesStore
import mms.staging.RecorderSession
import app.ai.SmsHelper
import subscriptions.SubscriptionReader

// Part of the ConversationActivity class: it covers the composer's state handling,
// including sending, draft persistence, recording, attachments, subscription choice and
// the load and exit flow. Members declared in other parts that this part calls:
//   fun persistSubscription(entry: ActiveSubscription)
//   fun setRefreshing(refreshing: Boolean)
//   fun isDraftDiscardable(target: ComposerTarget, text: String): Boolean
//   fun buildErrorText(entry: ActiveSubscription): String
//   fun refreshMessages(isInitialLoad: Boolean, deleteExisting: Boolean)
//   fun resetAttachmentJob()
//   fun updateAttachmentViews()
//   fun updateControls()
//   fun updateStatusText()
class ConversationActivity : AccentActivity() {
    var isLoading = false
    var draftSendBlocked = false
    var directMmsEditRequired = false
    var directMmsOwnershipBlocked = false
    lateinit var binding: ActivityConversationBinding
    var audioPermissionRequested = false
    var repository: ConversationRepository? = null
    var suppressTextWatcher = false
    var conversationLoader: ConversationLoader? = null
    var conversationStateError = false
    var partList: PartList? = null
    var duplicateDraftView = false
    var composerItem: ConversationItem? = null
    var messagingHelper: MessagingHelper? = null
    var imageStore: StoreAccessor? = null
    var composerImageLease: ComposerImageOutgoingFence? = null
    var composerImageToken: ComposerImageToken? = null
    var messageHandler: MessageHandler? = null
    var composerImageLeaseOwner: LeaseOwnerKey? = null
    var smsHelper: SmsHelper? = null
    var callback: MessageHandler? = null
    var imageLeaseFailed = false
    var subscriptionReader: SubscriptionReader? = null
    lateinit var simPreferences: SimPreferencesStore
    var pendingFile: DraftAttachment? = null
    lateinit var messageAdapter: ThreadAdapter
    var audioDraft: DraftAttachment? = null
    var activeRecorder: RecorderSession? = null
    var recordingJob: Job? = null
    var conversation: ConversationInputs? = null
    var currentDraftKey: ComposerTarget? = null
    var composerBodyTarget: ComposerTarget? = null
    var composerBodyAwaitingFirstTarget = false
    var composerBodyRestoreInvalid = false
    var composerDraftDirty = false
    var subscriptionId: Int? = null
    var draftLoadJob: Job? = null
    var draftPersistJob: Job? = null
    var attachmentJob: Job? = null
    var sendJob: Job? = null
    var loadJob: Job? = null
    var fallbackTarget: ComposerTarget? = null
    var pendingImageTarget: ComposerTarget? = null
    var refreshJob: Job? = null
    var composerDraftRevision = 0L
    val imageLeaseGate = ImageLeaseGate()
    var activeSubscriptions: List<ActiveSubscription> = emptyList()
    var messageRecords: List<MessageRecord> = emptyList()

    fun showStatus(@StringRes textRes: Int) {
        binding.statusText.setText(textRes)
        binding.statusText.visibility = View.VISIBLE
    }

    /**
     * If the active lease cannot be released, nothing is cleared and false is returned, so the
     * image fields never outlive their lease.
     */
    fun tryClearState(): Boolean {
        val activeLease = imageLeaseGate.currentLease()
        if (activeLease != null && !imageLeaseGate.release(activeLease)) return false
        imageStore = null
        composerImageToken = null
        composerImageLeaseOwner = null
        pendingImageTarget = null
        fallbackTarget = null
        return true
    }

    fun showSimChooser(onSelected: ((Int) -> Unit)?) {
        // With at most one SIM there is nothing to choose from.
        if (activeSubscriptions.size <= 1) {
            val entry = activeSubscriptions.firstOrNull()
            if (entry != null) {
                persistSubscription(entry)
                onSelected?.invoke(entry.subscriptionId)
                return
            }
            // With no active SIM, onSelected is never called.
            showStatus(2131886594)
            return
        }
        val labels = activeSubscriptions.map { buildErrorText(it) }.toTypedArray()
        // This is -1 when the current id is not listed, and then no item is checked.
        val checkedIndex = activeSubscriptions.indexOfFirst { it.subscriptionId == subscriptionId }
        MaterialAlertDialogBuilder(this)
            .setTitle(2131886156)
            .setSingleChoiceItems(labels, checkedIndex) { dialog, which ->
                val entry = activeSubscriptions[which]
                persistSubscription(entry)
                onSelected?.invoke(entry.subscriptionId)
                dialog.dismiss()
            }
            .setNegativeButton(2131886151, null)
            .create()
            .show()
    }

    fun sendMessageAsync(
        recipient: DirectSms,
        text: String,
        fence: Long,
    ) {
        // The composer is cleared only if the draft key, discardability and text are unchanged
        // since the send began. Otherwise the user's newer edits are kept and an edit is required.
        if (
            currentDraftKey == recipient &&
            isDraftDiscardable(recipient, text) &&
            isTextCurrent(text, fence)
        ) {
            // Cancelling the pending persist and bumping the revision makes any fence taken before
            // this point stale, so a later isTextCurrent check with that fence fails.
            draftPersistJob?.cancel()
            composerDraftRevision += 1L
            // Clearing the input would otherwise reach the text watcher as a user edit. The
            // finally block resets the flag even if clear throws.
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
            directMmsEditRequired = false
            directMmsOwnershipBlocked = true
            pendingFile = null
            audioDraft = null
            showStatus(R.string.direct_mms_submitted)
            updateStatusText()
            updateAttachmentViews()
            updateControls()
            refreshMessages(false, false)
            return
        }
        directMmsEditRequired = true
        showStatus(R.string.direct_mms_edit_notice)
        refreshMessages(false, false)
    }

    fun startLoad(lease: ComposerImageOutgoingFence) {
        val runningJob = loadJob
        if (runningJob != null && runningJob.isActive) return
        isLoading = true
        draftSendBlocked = true
        setRefreshing(true)
        // The job is created lazily and stored in loadJob before it starts. lifecycleScope
        // dispatches on the main thread immediately, so an eager launch could run the block before
        // loadJob holds it.
        val job = lifecycleScope.launch(
            start = CoroutineStart.LAZY,
            block = OutgoingFenceLoad(this, lease, null),
        )
        loadJob = job
        job.start()
    }

    fun isTextCurrent(text: String, fence: Long): Boolean {
        val current = binding.messageInput.text?.toString() ?: ""
        // Both the revision and the text must match. A null input counts as empty.
        return fence == composerDraftRevision && text == current
    }

    fun stopRecording() {
        val session = activeRecorder ?: return
        var bytes: ByteArray? = null
        // activeRecorder is cleared first so a second call returns at once. The finished flag
        // below also stops a session from being stopped twice.
        activeRecorder = null
        recordingJob?.cancel()
        recordingJob = null
        val recorder = session.recorder
        val file = session.outputFile
        if (!session.finished) {
            session.finished = true
            try {
                recorder.stop()
                recorder.release()
                val recorded = file.readBytes()
                if (recorded.isNotEmpty()) {
                    bytes = recorded
                }
            } catch (e: RuntimeException) {
                recorder.release()
            } finally {
                file.delete()
            }
        }
        // An empty file or a failed stop leaves bytes null and any earlier audio draft untouched.
        if (bytes == null) {
            showStatus(2131886181)
            updateAttachmentViews()
            updateControls()
            return
        }
        val attachment = DraftAttachment("audio/3gpp", bytes)
        if (DraftValidation.validationError(attachment) != null) {
            showStatus(2131886181)
        } else {
            audioDraft = attachment
        }
        updateAttachmentViews()
        updateControls()
    }

    fun draftStateFor(target: ComposerTarget, text: String): DraftState {
        // Empty text is no draft, whatever isDraftDiscardable would say.
        if (text.isEmpty()) return ValueHolder
        if (!isDraftDiscardable(target, text)) return DraftNotDiscardable
        return DraftPending(target, text)
    }

    fun updateSubscriptionId() {
        val conversation = conversation ?: return
        // A LinkedHashSet keeps the order of activeSubscriptions, so first() is the first active
        // entry.
        val activeIds = activeSubscriptions
            .mapTo(LinkedHashSet<Int?>()) { entry ->
                entry.subscriptionId
            }
        // Records are read from the end, so the last record with a valid id gives the fallback.
        val messageSubscriptionIds = messageRecords
            .asReversed()
            .map { record ->
                record.subscriptionId
            }
        val fallbackSubscription = messageSubscriptionIds
            .firstOrNull { id -> SubscriptionManager.isValidSubscriptionId(id) }
        val systemDefaultSubscription = SubscriptionManager.getDefaultSmsSubscriptionId()
            .takeIf { id -> SubscriptionManager.isValidSubscriptionId(id) }
        val preferenceStore = simPreferences
        val threadId = conversation.threadId
        // A SIM stored for this thread wins over the current choice.
        val storedSubscription = if (threadId > 0L) {
            // -1 is the default when nothing is stored. It fails isValidSubscriptionId and so
            // counts as no preference.
            preferenceStore.prefs.getInt("thread_$threadId", -1)
                .takeIf { id -> SubscriptionManager.isValidSubscriptionId(id) }
        } else {
            null
        }
        val preferredSubscription = storedSubscription ?: subscriptionId
        // Priority runs as follows: the stored or current SIM, then the SIM of the latest message,
        // then the system SMS default, then the only active SIM. For example, with active {1, 2},
        // a stored 3 and latest message on 2, the result is 2. No match gives null.
        val selectedSubscription = when {
            activeIds.isEmpty() -> null
            preferredSubscription in activeIds -> preferredSubscription
            fallbackSubscription in activeIds -> fallbackSubscription
            systemDefaultSubscription in activeIds -> systemDefaultSubscription
            activeIds.size == 1 -> activeIds.first()
            else -> null
        }
        subscriptionId = selectedSubscription
    }

    fun draftMatchesDispatch(target: ComposerTarget, record: DispatchRecord): Boolean? {
        val text = binding.messageInput.text?.toString() ?: ""
        if (text.isEmpty()) return false
        if (composerItem !is CallbackFailureEntry) {
            val evidence = record.mmsTextEvidence
            if (evidence != null) {
                val conversation = conversation
                if (conversation != null) {
                    when (val outcome = DraftValidation.reconcile(ClosableUtils.keyFor(conversation.threadId, target))) {
                        is Success -> {
                            val prepared = outcome.target
                            val imageSpec = composerItem as? ImageAttachmentSpec
                            // A non-image composer item gives an empty part list to the
                            // fingerprint.
                            val parts = listOfNotNull(imageSpec?.part)
                            val fingerprint = DraftFingerprints.of(evidence.draft.key, prepared.contentId, text, parts)
                            if (fingerprint != null) {
                                return fingerprint == evidence.fingerprint
                            }
                        }
                        is Unreconciled -> {}
                    }
                }
            }
        }
        // null means no match could be decided: a failure entry, no text evidence, no
        // conversation, an unreconciled key or no fingerprint. false is returned only for empty
        // text.
        return null
    }

    fun isBodyOwnedBy(target: ComposerTarget): Boolean {
        // Before the binding is set, the body counts as empty.
        val text = if (::binding.isInitialized) binding.messageInput.text?.toString() ?: "" else ""
        val bodyTarget = composerBodyTarget
        val awaitingFirstTarget = composerBodyAwaitingFirstTarget
        val restoreInvalid = composerBodyRestoreInvalid
        val draftDirty = composerDraftDirty
        // An empty body belongs to any target unless it was cleared while dirty.
        return if (text.isEmpty()) {
            // With a dirty empty body, ownership needs the same checks as a non-empty body.
            !draftDirty || !awaitingFirstTarget && !restoreInvalid && bodyTarget == target
        } else {
            !awaitingFirstTarget && !restoreInvalid && bodyTarget == target
        }
    }

    /**
     * All checks are rerun because the thread, recipient or text may change while a send is
     * pending.
     */
    fun isSendStillValid(threadId: Long, recipient: DirectSms, text: String, fence: Long): Boolean {
        val conversation = conversation
        return conversation != null &&
            conversation.threadId == threadId &&
            currentDraftKey == recipient &&
            isDraftDiscardable(recipient, text) &&
            isBodyOwnedBy(recipient) &&
            isTextCurrent(text, fence)
    }

    fun composerBodyOwner(): ComposerTarget? {
        val text: CharSequence = if (::binding.isInitialized) binding.messageInput.text?.toString() ?: "" else ""
        // An empty, clean body belongs to the current draft key, which may be null.
        if (text.isEmpty()) {
            if (composerDraftDirty) {
                val bodyTarget = composerBodyTarget
                if (bodyTarget != null && bodyTarget == currentDraftKey) {
                    return bodyTarget
                }
                return null
            }
            return currentDraftKey
        }
        if (!composerBodyAwaitingFirstTarget && !composerBodyRestoreInvalid) {
            val bodyTarget = composerBodyTarget
            if (bodyTarget != null && bodyTarget == currentDraftKey) {
                return bodyTarget
            }
        }
        return null
    }

    fun markThreadPairFailed(pair: ThreadPair) {
        val gate = imageLeaseGate
        // Only a pair held by this gate is marked failed. The draft key is passed only when it is
        // a group.
        if (!gate.owns(pair)) return
        val draftKey = currentDraftKey
        gate.markOutcome(pair, ProcessOutcome.FAILED, draftKey as? GroupMms)
    }

    fun leaveConversation() {
        val refresh = refreshJob
        // Back is ignored while a refresh is running.
        if (refresh != null && refresh.isActive) return
        val text = if (::binding.isInitialized) binding.messageInput.text?.toString() ?: "" else ""
        val gate = imageLeaseGate
        val currentLease = gate.currentLease()
        // Prefer the token of the active lease, then the stored image, then the composer state.
        var token = (currentLease as? Lease)?.imageToken
        if (token == null) {
            val stored = imageStore?.stored()
            token = if (stored != null) {
                stored.token
            } else {
                composerImageToken ?: (composerItem as? CallbackFailureEntry)?.request?.token
            }
        }
        // A failed lease blocks leaving through this path until the flag is cleared.
        if (imageLeaseFailed) {
            showStatus(R.string.lease_error)
            return
        }
        if (token == null) {
            val target = currentLease?.target() ?: fallbackTarget
            // With no token and no target there is no image state to settle, so the activity just
            // finishes.
            if (target == null) {
                finish()
                return
            }
            val send = sendJob
            // While a send is active, back does nothing.
            if (send == null || !send.isActive) {
                // An existing lease is reused for the exit. Otherwise a Marker for the target is
                // used, and a lease for another target cannot be exited here.
                val exitLease = gate.currentLease() ?: Marker(target)
                if (exitLease.target() != target) {
                    showStatus(R.string.lease_error)
                    return
                }
                when (val decision = gate.requestExit(ExitTrigger.BACK, exitLease)) {
                    is ExitGranted -> {
                        // The running jobs are detached from these fields and passed to the exit
                        // coroutine, which then owns them.
                        val attachment = attachmentJob
                        val draftLoad = draftLoadJob
                        val draftPersist = draftPersistJob
                        attachmentJob = null
                        draftLoadJob = null
                        draftPersistJob = null
                        sendJob = lifecycleScope.launch(
                            block = ImageExitStarter(null, this, decision.ticket, target, text, attachment, draftLoad, draftPersist),
                        )
                        updateControls()
                    }
                    ExitDenied -> showStatus(2131886194)
                }
            }
        } else {
            val send = sendJob
            if (send == null || !send.isActive) {
                val item = composerItem
                // The target comes from the lease, then the composer item, then the pending image
                // target.
                val target = currentLease?.target() ?: if (item != null) item.target() else pendingImageTarget
                if (target == null) {
                    showStatus(R.string.lease_error)
                    return
                }
                val draftPersist = draftPersistJob
                draftPersistJob = null
                sendJob = lifecycleScope.launch(
                    block = ComposerImageAdoptStarter(token, null, this, target, text, draftPersist),
                )
                updateControls()
            }
        }
    }

    fun loadConversation(d1: ComposerTarget?) {
        val lease = composerImageLease
        // An existing outgoing lease takes over, and no attachment work is started.
        if (lease != null) {
            startLoad(lease)
            return
        }
        val activeCandidate = composerImageToken
        if (activeCandidate == null) {
            resetAttachmentJob()
            return
        }
        // Nothing is done without a target, with a composer item already present, or while an
        // attachment job is active.
        if (d1 == null || composerItem != null) return
        val runningJob = attachmentJob
        if (runningJob != null && runningJob.isActive) return
        // A direct SMS gets only the status, because the cast below returns.
        if (d1 is DirectSms) showStatus(R.string.image_draft_unavailable)
        val group = d1 as? GroupMms ?: return
        when (val state = MailSupport.resolveLeaseState(ThreadRecipients(group.threadId, group.addresses))) {
            is ReadyLeaseState -> {
                val resolvedGroup = state.target
                val ownerKey = resolvedGroup.ownerKey
                // The pending target is claimed only when the stored lease owner matches the
                // resolved group.
                if (pendingImageTarget == null && composerImageLeaseOwner == ownerKey) {
                    pendingImageTarget = group
                }
                if (pendingImageTarget == group && composerImageLeaseOwner == ownerKey) {
                    val groupLease = Lease(group, ownerKey, activeCandidate)
                    if (!imageLeaseGate.acquire(groupLease)) {
                        // This flag also makes leaveConversation refuse to exit.
                        imageLeaseFailed = true
                        showStatus(R.string.lease_error)
                        return
                    }
                }
                attachmentJob = lifecycleScope.launch(
                    block = GroupImageLeaseStarter(this, group, resolvedGroup, activeCandidate, null),
                )
                updateStatusText()
                updateControls()
            }
            is InvalidLeaseState -> {
                imageLeaseFailed = true
                showStatus(R.string.lease_error)
            }
        }
    }

    fun hasPendingImageWork(): Boolean {
        // && binds first, so a stored image counts only while no composer item exists.
        return composerImageToken != null || fallbackTarget != null || imageStore != null && composerItem == null
    }
}
