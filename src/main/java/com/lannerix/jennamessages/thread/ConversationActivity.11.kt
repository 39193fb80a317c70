package com.lannerix.jennamessages.thread

import android.os.Bundle
import android.provider.Telephony
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import app.composer.image.ComposerImageToken
import app.composer.image.LeaseOwnerKey
import app.composer.image.OutgoingReleased
import app.composer.image.StoreAccessor
import app.imagegate.ImageLeaseGate
import app.messaging3.ComposerImageOutgoingFence
import app.messaging3.ComposerTarget
import app.messaging3.ConversationItem
import app.messaging3.ConversationRepository
import app.messaging3.DirectSms
import app.messaging3.GroupMms
import app.messaging3.Lease
import app.messaging3.Marker
import app.messaging3.Staged
import app.messaging3.ThreadAdapter
import app.sms.ConversationInputs
import app.ui.AccentActivity
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.databinding.ConversationBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import mms.staging.RecorderSession

class ConversationActivity : AccentActivity() {
  private lateinit var binding: ConversationBinding
  private lateinit var messageAdapter: ThreadAdapter
  private lateinit var timelineController: ConversationRepository
  private var conversation: ConversationInputs? = null
  private var currentDraftKey: ComposerTarget? = null
  private var composerBodyTarget: ComposerTarget? = null
  private var composerBodyAwaitingFirstTarget = false
  private var composerBodyRestoreInvalid = false
  private var composerDraftDirty = false
  private var draftVersion = 0L
  private var composerImageFlag = false
  private var composerImageLease: StoreAccessor? = null
  private var composerImageToken: ComposerImageToken? = null
  private var composerImageLeaseOwner: LeaseOwnerKey? = null
  private val imageLeaseGate = ImageLeaseGate()
  private var composerImageRestoreInvalid = false
  private var inFlightImageLease: ComposerTarget? = null
  private var pendingRequest: ComposerImageOutgoingFence? = null
  private var pendingImageTarget: ComposerTarget? = null
  private var imagePickerTarget: ComposerTarget? = null
  private var isFinishing = false
  private var hasSavedState = false
  private var activeLoadRequest: ConversationItem<*>? = null
  private var activeRecorder: RecorderSession? = null
  private var sendJob: Job? = null
  private var imageSendError: Job? = null
  private var loadJob: Job? = null
  private var draftJob: Job? = null
  private var recordJob: Job? = null
  private var drawerSynchronizationJob: Job? = null
  private var attachmentLauncher: Job? = null
  private var refreshJob: Job? = null
  private var statusJob: Job? = null
  private var directMmsEditRequired = false
  private var directMmsOwnershipBlocked = false
  private var draftAttachBlocked = false
  private var attachmentsLocked = false
  private var deferSend = false
  private var isLoading = false

  override fun onDestroy() {
    imageSendError?.cancel()
    draftJob?.cancel()
    sendJob?.cancel()
    attachmentLauncher?.cancel()
    drawerSynchronizationJob?.cancel()
    recordJob?.cancel()
    loadJob?.cancel()
    refreshJob?.cancel()
    statusJob?.cancel()
    activeRecorder?.let { session ->
      val recorder = session.recorder
      // Stop the recording once and drop its unfinished output file.
      if (!session.released) {
        // The session is marked released before stopping, so a second pass skips it.
        session.released = true
        try {
          recorder.stop()
        } catch (_: RuntimeException) {
        }
        recorder.release()
        session.outputFile.delete()
      }
    }
    activeRecorder = null
    messageAdapter.attachmentPlayer.release()
    super.onDestroy()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home) {
      // Up navigation submits the draft and consumes the event.
      submitDraft()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    val body = binding.composerInput.text?.toString().orEmpty()
    if (body.isNotEmpty()) {
      // Restored non-empty text binds to the current draft key only while it is still awaiting its
      // first target. Otherwise, with no bound target, the restored body is marked invalid.
      if (!composerBodyAwaitingFirstTarget || currentDraftKey == null) {
        if (composerBodyTarget == null && !composerBodyAwaitingFirstTarget) {
          composerBodyRestoreInvalid = true
        }
      } else {
        composerBodyTarget = currentDraftKey
        composerBodyAwaitingFirstTarget = false
      }
    } else if (!composerDraftDirty) {
      composerBodyTarget = currentDraftKey
      composerBodyAwaitingFirstTarget = false
      composerBodyRestoreInvalid = false
    } else {
      composerBodyAwaitingFirstTarget = false
      if (composerBodyTarget == null) {
        composerBodyRestoreInvalid = true
      }
    }
    if (savedInstanceState.getBoolean("conversation.group_mms_edit_required")) {
      sendJob?.cancel()
      sendJob = null
      draftAttachBlocked = true
      if (::binding.isInitialized) {
        setRefreshing(false)
      }
    }
    directMmsEditRequired = savedInstanceState.getBoolean("conversation.direct_mms_edit_required")
    directMmsOwnershipBlocked = savedInstanceState.getBoolean("conversation.direct_mms_ownership_blocked")
    hasSavedState = false
    currentDraftKey?.let { restoredDraft ->
      if (!isSameDraft(restoredDraft)) {
        showStatus(R.string.status_reopen_conversation_composer)
      }
    }
    updateControls()
    currentDraftKey?.let { restoredDraft ->
      loadConversation(restoredDraft)
      if (isSameDraft(restoredDraft)) {
        // The second argument is true only when the restored body is empty and there are no
        // unsaved edits.
        startSend(restoredDraft, body.isEmpty() && !composerDraftDirty)
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Without SMS permissions nothing else resumes. The activity finishes if it is idle.
    if (!hasSmsPermissions()) {
      finishIfIdle()
      return
    }
    isFinishing = false
    val retryPost = pendingRequest
    // A pending outgoing fence is retried first and skips the per-recipient resume, but only when
    // no attachment launch is running.
    if (retryPost != null && attachmentLauncher == null) {
      startLoad(retryPost)
      return
    }
    val recipientTarget = currentDraftKey
    when {
      recipientTarget is GroupMms && isLoading && attachmentLauncher == null -> startSend(recipientTarget, false)
      recipientTarget is DirectSms && directMmsOwnershipBlocked && attachmentLauncher == null -> startSend(recipientTarget, false)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    val loadedRequest = activeLoadRequest as? Staged<*>
    val loadedStore = composerImageLease?.store
    val gateState = imageLeaseGate.state
    // An outgoing fence wins; otherwise the gate state, and only without one the loaded image.
    val savedComposerImageToken: ComposerImageToken? =
      pendingRequest?.imageToken
        ?: when (gateState) {
          is Lease -> gateState.token
          is Marker -> null
          // Without a gate state, the token comes from the loaded store first, then the staged
          // load request's descriptor, then the last known composerImageToken.
          null -> loadedStore?.token ?: if (loadedRequest != null) loadedRequest.descriptor.token else composerImageToken
        }
    val savedComposerImageLeaseOwner: LeaseOwnerKey? =
      pendingRequest?.sourceOwnerKey
        ?: when (gateState) {
          is Lease -> gateState.ownerKey
          is Marker -> null
          null ->
            if (loadedStore != null) {
              // A released outgoing lease keeps its source owner key ahead of the store's own
              // owner key, the same order setComposerTargetState uses.
              val loadedReleased = composerImageLease as? OutgoingReleased
              loadedReleased?.sourceOwnerKey ?: loadedStore.ownerKey ?: composerImageLeaseOwner
            } else {
              composerImageLeaseOwner
            }
        }
    // The draft target follows the same precedence as the token: fence target, then gate target,
    // then the active load's message, then pendingImageTarget.
    val savedDraftTarget: ComposerTarget? =
      pendingRequest?.target
        ?: if (gateState != null) gateState.target else (activeLoadRequest?.message ?: pendingImageTarget)
    // Saving while an image token is held cancels the pending send and sets isFinishing, so onStop
    // treats a group draft as not idle and skips the draft save. onResume clears the flag again.
    if (savedComposerImageToken != null) {
      sendJob?.cancel()
      sendJob = null
      isFinishing = true
    }
    // && binds tighter than ||, so a running attachmentLauncher counts only for a group target,
    // while draftAttachBlocked and isLoading count for any target.
    outState.putBoolean("conversation.group_mms_edit_required", draftAttachBlocked || isLoading || attachmentLauncher != null && currentDraftKey is GroupMms)
    outState.putBoolean("conversation.direct_mms_edit_required", directMmsEditRequired || attachmentsLocked)
    outState.putBoolean("conversation.direct_mms_ownership_blocked", directMmsOwnershipBlocked || deferSend)
    // Written unconditionally, so a restore can tell a bundle from this method apart from one
    // without these keys.
    outState.putBoolean("conversation.composer_body_binding_saved", true)
    outState.putBoolean("conversation.composer_body_awaiting_first_target", composerBodyAwaitingFirstTarget)
    outState.putBoolean("conversation.composer_body_restore_invalid", composerBodyRestoreInvalid)
    outState.putBoolean("conversation.composer_draft_dirty", composerDraftDirty)
    saveTarget(outState, composerBodyTarget, "conversation.composer_body_target_type", "conversation.composer_body_target_direct_address", "conversation.composer_body_target_thread_id", "conversation.composer_body_target_recipients")
    outState.putBoolean("conversation.composer_image_saved", true)
    outState.putBoolean("conversation.composer_image_restore_invalid", composerImageRestoreInvalid)
    outState.putBoolean("conversation.composer_image_outgoing_fence", pendingRequest != null)
    if (savedComposerImageToken != null) {
      outState.putString("conversation.composer_image_token", savedComposerImageToken.value)
    }
    if (savedComposerImageLeaseOwner != null) {
      outState.putString("conversation.composer_image_lease_owner", savedComposerImageLeaseOwner.value)
    }
    saveTarget(outState, imagePickerTarget, "conversation.image_picker_type", "conversation.image_picker_direct_address", "conversation.image_picker_thread_id", "conversation.image_picker_recipients")
    val gateMarker = gateState as? Marker
    // A gate marker's target is saved in preference to inFlightImageLease.
    saveTarget(outState, gateMarker?.target ?: inFlightImageLease, "conversation.in_flight_image_lease_type", "conversation.in_flight_image_lease_direct_address", "conversation.in_flight_image_lease_thread_id", "conversation.in_flight_image_lease_recipients")
    saveTarget(outState, savedDraftTarget, "conversation.pending_image_type", "conversation.pending_image_direct_address", "conversation.pending_image_thread_id", "conversation.pending_image_recipients")
    super.onSaveInstanceState(outState)
  }

  override fun onStart() {
    super.onStart()
    if (conversation != null) {
      val model = timelineController
      val observer = model.refreshRunnable
      val resolver = model.contentResolver
      // The loading flag guards against registering the observer twice and tells onStop whether to
      // unregister.
      if (!model.loading) {
        try {
          resolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer)
          try {
            resolver.registerContentObserver(Telephony.Mms.CONTENT_URI, true, observer)
            model.loading = true
          } catch (_: SecurityException) {
            // If the MMS registration fails, the SMS registration is undone so the observer is
            // never left half-registered.
            resolver.unregisterContentObserver(observer)
            model.loading = false
            showEmptyConversation()
          }
        } catch (_: SecurityException) {
          model.loading = false
          showEmptyConversation()
        }
      }
    }
  }

  override fun onStop() {
    val activeRecipient = resolveRecipient()
    val sendBlocked =
      when (activeRecipient) {
        is DirectSms -> attachmentsLocked
        is GroupMms -> attachmentLauncher != null
        null -> false
      }
    val attachBlocked =
      when (activeRecipient) {
        is DirectSms -> directMmsEditRequired || directMmsOwnershipBlocked || deferSend
        is GroupMms -> draftAttachBlocked
        null -> false
      }
    val idleState =
      when (activeRecipient) {
        is GroupMms -> !isLoading && !sendBlocked && !attachBlocked && recordJob?.isActive != true && inFlightImageLease == null && loadJob?.isActive != true && !isFinishing
        is DirectSms, null -> !sendBlocked && !attachBlocked
      }
    // A dirty draft is saved only when idle and when the image restore was valid.
    if (composerDraftDirty && idleState && !composerImageRestoreInvalid) {
      val draftText = binding.composerInput.text?.toString().orEmpty()
      val persistentDraft = resolveRecipient()
      if (persistentDraft != null && isDraftDiscardable(persistentDraft, draftText)) {
        val saveJob = sendJob
        // Each save gets a newer version. For example, draftVersion 4 becomes 5 and this save
        // carries 5.
        val requestedSaveVersion = ++draftVersion
        sendJob =
          when (persistentDraft) {
            is DirectSms -> {
              // A direct draft cancels the previous save, so only the newest text is written.
              saveJob?.cancel()
              lifecycleScope.launch { saveDraft(persistentDraft, draftText, requestedSaveVersion, false) }
            }
            // A group draft waits for the previous save instead of cancelling it.
            is GroupMms ->
              lifecycleScope.launch {
                saveJob?.join()
                saveDraft(persistentDraft, draftText, requestedSaveVersion, true)
              }
          }
      }
    }
    val model = timelineController
    // The observer is unregistered only if onStart registered it.
    if (model.loading) {
      model.contentResolver.unregisterContentObserver(model.refreshRunnable)
      model.loading = false
    }
    messageAdapter.attachmentPlayer.release()
    super.onStop()
  }

  fun setComposerTargetState(state: StoreAccessor) {
    composerImageLease = state
    composerImageLeaseOwner =
      if (state is OutgoingReleased) {
        state.sourceOwnerKey
      } else {
        state.store.ownerKey
      }
    // The lease has arrived, so the in-flight marker is cleared.
    inFlightImageLease = null
  }

}
