package com.lannerix.jennamessages.thread

import V4.d_2
import android.util.Log
import com.lannerix.jennamessages.R
import composer.ConversationBinding
import composer.PartList
import app.composer.image.ComposerImageToken
import app.composer.image.LeaseReleaser
import invalidation.ErrorRecord
import kotlinx.coroutines.Job
import app.messaging3.BlockState
import app.messaging3.ConversationItem
import messaging.ConversationRef
import app.messaging3.ConversationRepository
import app.messaging3.DirectSms
import app.messaging3.DraftFailure
import app.messaging3.Editable2
import app.messaging3.GroupMms
import app.messaging3.OperationOwned
import app.messaging3.ThreadAdapter
import app.mms2.DraftAttachment
import app.mms2.DraftErrorReason
import app.mms2.MmsDraftMessage
import mms.ProviderSuccess
import app.mms2.RecipientMismatchError
import app.mms2.SendFailure
import platform.ActivityHost
import recovery.RecoveryScheduler
import app.sms.ConversationInputs
import app.sms.Draft
import sms.DraftSuccess
import sms.Failure
import app.sms.SmsDraftRepository
import app.ui.AccentActivity

class ConversationActivity : AccentActivity() {
    private lateinit var binding: ConversationBinding
    private lateinit var messageAdapter: ThreadAdapter
    private lateinit var draftRepository: SmsDraftRepository
    private var conversationState: ConversationRepository? = null
    private var currentDraftKey: ConversationRef? = null
    private var draftVersion = 0L
    private var committedTicket: ConversationItem? = null
    private var attachmentLauncher: Job? = null
    private var audioLauncher: Job? = null
    private var activeLoadRequest: ConversationItem? = null
    private var draftDescription: ErrorRecord? = null
    private var audioDraft: DraftAttachment? = null
    private var composerImageToken: ComposerImageToken? = null
    private var loadJob: Job? = null
    private var conversation: ConversationInputs? = null
    private var directMmsEditRequired = false
    private var directMmsOwnershipBlocked = false
    private var draftSendBlocked = false
    private var draftAttachBlocked = false
    private var pendingDraftResult: Any? = null
    private var pendingStatus: Int? = null
    private var isLoading = true
    private var attachmentsLocked = false
    private var composerDraftDirty = false
    private var composerBodyTarget: ConversationRef? = null
    private var composerBodyRestoreInvalid = false
    private var composerImageRestoreInvalid = false
    private var loadJob2: Job? = null
    private var composerImageFlag = false
    private lateinit var groupMmsComposerWorkflow: PartList
    private var composerImageStore: LeaseReleaser? = null

    private suspend fun completeMmsSend(target: DirectSms, stillDraft: Boolean, version: Long) {
        // Both flags are read before the suspending load, so later decisions use their state from
        // when this call began.
        val blocked = directMmsOwnershipBlocked
        val editRequired = directMmsEditRequired
        val inputs = conversation ?: return
        val loaded = groupMmsComposerWorkflow.loadOwnership(d_2.O(target, inputs.threadId))
        // The load suspends, so its result is dropped if the composer has moved to another
        // conversation or thread meanwhile.
        if (currentDraftKey != target) return
        val loadedInputs = conversation ?: return
        if (loadedInputs.threadId != inputs.threadId) return

        when (loaded) {
            is OperationOwned -> {
                val workflow = groupMmsComposerWorkflow
                val token = loaded.operation.value
                try {
                    // A failed host cast is ignored by the outer catch, while a failed scheduling
                    // call is logged by the inner one.
                    val host = workflow.host as ActivityHost
                    try {
                        val applicationContext = (host.owner as ConversationActivity).applicationContext
                        RecoveryScheduler.schedule(applicationContext, token)
                    } catch (e: RuntimeException) {
                        Log.e("ConversationActivity", "Deferred reserved MMS to recovery scheduling", e)
                    }
                } catch (ignored: RuntimeException) {
                    // Recovery scheduling is best effort.
                }
                // A reserved operation still owns the draft, so editing and sending stay blocked
                // until it is recovered.
                directMmsOwnershipBlocked = true
                showStatus(R.string.composer_message_outstanding)
                updateControls()
            }

            is BlockState -> {
                directMmsOwnershipBlocked = true
                showStatus(R.string.composer_draft_legacy_mms_open)
                updateControls()
            }

            is DraftFailure -> {
                Log.e("ConversationActivity", "Direct MMS draft ownership load failed: ${loaded.reason}")
                directMmsOwnershipBlocked = true
                showStatus(R.string.composer_draft_load_failed)
                updateControls()
            }

            is Editable2 -> {
                // Any recent operation is handed to recovery and blocks the composer before the
                // text draft is read.
                if (loaded.recentOperations.isNotEmpty()) {
                    loaded.recentOperations.forEach { operation ->
                        val workflow = groupMmsComposerWorkflow
                        val token = operation.token
                        try {
                            val host = workflow.host as ActivityHost
                            try {
                                val applicationContext = (host.owner as ConversationActivity).applicationContext
                                RecoveryScheduler.schedule(applicationContext, token)
                            } catch (e: RuntimeException) {
                                Log.e("ConversationActivity", "Deferred reserved MMS to recovery scheduling", e)
                            }
                        } catch (ignored: RuntimeException) {
                            // Recovery scheduling is best effort.
                        }
                    }
                    directMmsOwnershipBlocked = true
                    showStatus(R.string.composer_message_outstanding)
                    updateControls()
                    return
                }

                val result = draftRepository.loadDraft(inputs.threadId)
                // The text draft load also suspends, so ownership is checked again before its
                // result is applied.
                if (currentDraftKey != target || conversation?.threadId != inputs.threadId) return
                when (result) {
                    is DraftSuccess<*> -> {
                        val draft = result.value as Draft?
                        val resumed = loaded.draft
                        directMmsOwnershipBlocked = false
                        if (resumed != null) {
                            // Only fill an untouched composer from the latest load.
                            val restore = stillDraft &&
                                version == draftVersion &&
                                binding.messageInput.text.isNullOrEmpty() &&
                                !composerDraftDirty
                            if (restore) setComposerText(target, resumed.text)
                            // An edit is required if either earlier flag was set, a separate text
                            // draft also exists, or the composer text differs from the resumed MMS
                            // text, for example when the restore was skipped.
                            directMmsEditRequired =
                                editRequired || blocked || draft != null ||
                                (binding.messageInput.text?.toString().orEmpty()) != resumed.text
                            if (directMmsEditRequired) showStatus(R.string.composer_message_resumed) else hideSpinner()
                            updateControls()
                            return
                        }
                        // Without a resumed MMS draft, an edit is required only when a text draft
                        // exists and an earlier flag was set.
                        directMmsEditRequired = draft != null && (editRequired || blocked)
                        if (draft != null && stillDraft && version == draftVersion && binding.messageInput.text.isNullOrEmpty() && !composerDraftDirty) {
                            setComposerText(target, draft.body)
                        }
                        if (directMmsEditRequired) showStatus(R.string.composer_message_resumed)
                        updateControls()
                    }

                    is Failure -> {
                        // When the text draft cannot be read, the composer is blocked only if an
                        // MMS draft was resumed.
                        directMmsOwnershipBlocked = loaded.draft != null
                        directMmsEditRequired = loaded.draft != null
                        showStatus(R.string.composer_draft_load_failed)
                        updateControls()
                    }
                }
            }
        }
    }

    private suspend fun saveDraft(
        target: ConversationRef,
        body: String,
        version: Long,
        stillDraft: Boolean,
    ) {
        // DirectSms is saved as a text draft and GroupMms as an MMS draft. Any other target is not
        // saved.
        when (target) {
            is DirectSms -> persistTextDraft(target, body, version, stillDraft)
            is GroupMms -> persistDraft(target, body, version, stillDraft)
        }
    }

    private suspend fun persistDraft(
        target: ConversationRef,
        body: String,
        version: Long,
        stillDraft: Boolean,
    ) {
        // A newer edit or changed input text means this save is stale.
        if (!isDraftDiscardable(target, body) || version != draftVersion) return
        if (binding.messageInput.text?.toString().orEmpty() != body) return
        val imageDraft = activeLoadRequest
        // An image draft that belongs to another conversation is not saved with this body.
        if (imageDraft != null && imageDraft.message != target) {
            if (stillDraft && version == draftVersion) showStatus(R.string.composer_draft_attachment_discarded)
            return
        }
        // An empty body is not saved while an image is attached or being restored.
        if (body.isEmpty() && (imageDraft != null || composerImageToken != null)) {
            if (stillDraft && version == draftVersion) showStatus(R.string.composer_discarded)
            return
        }
        // Every condition is checked again right before saving. Pending work, active audio, a
        // committed ticket or an invalid image restore also skips the save.
        if (hasPendingWork() || audioLauncher?.isActive == true || committedTicket != null || composerImageRestoreInvalid || !isDraftDiscardable(target, body) || version != draftVersion || binding.messageInput.text?.toString().orEmpty() != body) return
        if (imageDraft != null) {
            persistImageDraft(target, body, version, imageDraft, stillDraft)
            return
        }

        val inputs = conversation ?: return
        // The audio attachment is included only when present. Otherwise the part list is empty.
        when (val result = groupMmsComposerWorkflow.saveDraft(
            d_2.b(inputs.threadId, target),
            body,
            System.currentTimeMillis(),
            listOfNotNull(audioDraft),
        )) {
            is ProviderSuccess<*> -> if (
                version == draftVersion &&
                currentDraftKey == target &&
                binding.messageInput.text?.toString().orEmpty() == body &&
                (result.value as MmsDraftMessage?)?.parts.isNullOrEmpty()
            ) {
                // The composer is marked clean only when the save still matches the latest
                // version, conversation and text, and the saved draft has no parts.
                composerDraftDirty = false
            }
            is SendFailure -> {
                // A promotion state conflict restarts the send path without restoring text.
                // Sending is blocked, and attaching is blocked only when there is body text.
                if (
                    result.reason is RecipientMismatchError &&
                    (result.reason as RecipientMismatchError).kind ==
                        DraftErrorReason.PROMOTION_STATE_CONFLICT &&
                    version == draftVersion &&
                    currentDraftKey == target &&
                    attachmentLauncher == null
                ) {
                    isLoading = true
                    draftSendBlocked = true
                    draftAttachBlocked = body.isNotEmpty()
                    setRefreshing(true)
                    showStatus(R.string.composer_draft_retry_stale_recipient)
                    startSend(target, restore = false)
                    return
                }
                // Other failures are reported only while the save is still current, no attachment
                // launch is pending and the target is still a draft.
                if (version == draftVersion && currentDraftKey == target && attachmentLauncher == null && stillDraft) {
                    Log.e("ConversationActivity", "Group MMS draft persistence failed: ${result.reason}")
                    showStatus(R.string.composer_draft_save_failed)
                }
            }
            else -> {}
        }
    }

}
