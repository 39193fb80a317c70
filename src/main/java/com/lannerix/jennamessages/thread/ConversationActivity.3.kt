package com.lannerix.jennamessages.thread

import android.telephony.SubscriptionManager
import android.util.Log
import androidx.lifecycle.lifecycleScope
import codec.RecipientCodec
import conversation.AttachmentState
import app.messaging3.AwaitingBlobResult
import app.messaging3.BlockState
import conversation.ConversationRef
import app.messaging3.DirectSms
import app.draft.DispatchRecord
import conversation.DraftCheckAborted
import conversation.DraftCheckError
import conversation.DraftCheckPassed
import app.messaging3.DraftFailure
import app.messaging3.FailedWithReason
import app.messaging3.GroupMms
import conversation.ImageLeaseResult
import conversation.ImageReconciliation
import conversation.LeaseRetained
import conversation.PruneReport
import conversation.ReadyAttachment
import app.messaging3.Removed
import conversation.ReservationRemoved
import conversation.SimSubscription
import app.messaging3.Staged
import core.ConversationBinding
import core.GroupMmsComposerWorkflow
import app.sms.ConversationInputs
import app.sms.Draft
import data.RepositoryFailure
import data.RepositorySuccess
import app.sms.SmsDraftRepository
import host.ActivityHost
import host.SendCoordinator
import app.composer.image.BlobCommitted
import app.composer.image.ComposerImageToken
import app.composer.image.LeaseHandle
import app.composer.image.LeaseReleaser
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import lists.ConversationListHolder
import mms.MmsRecoveryScheduler
import prefs.SimPreferences
import recipients.ComposeCompleted
import recipients.ComposeRejected
import recipients.RecipientValidation
import app.mms2.ThreadRecipients
import recipients.ValidRecipients
import targets.GroupTargets
import app.ui.AccentActivity

class ConversationActivity : AccentActivity() {
    var groupSendInFlight = false
    var timelineReady = false
    var composerRestored = false
    var draftSaveQueued = false
    var reservedMmsDeferred = false
    var draftSendActive = false
    var draftSendToken = 0L
    lateinit var binding: ConversationBinding
    var directSendInFlight = false
    var pruneReport: PruneReport? = null
    var suppressTextWatcher = false
    lateinit var draftRepository: SmsDraftRepository
    lateinit var groupMmsComposerWorkflow: GroupMmsComposerWorkflow
    var controlsBusy = false
    lateinit var alternateComposerWorkflow: GroupMmsComposerWorkflow
    var attachmentState: AttachmentState? = null
    lateinit var conversationListHolder: ConversationListHolder
    var composerImageToken: ComposerImageToken? = null
    var imageLeaseMissing = false
    lateinit var simPreferences: SimPreferences
    lateinit var leaseReleaser: LeaseReleaser
    var conversationInputs: ConversationInputs? = null
    var activeTarget: ConversationRef? = null
    var composerTarget: ConversationRef? = null
    var textEdited = false
    var draftPersisted = false
    var attachmentChanged = false
    var selectedSubscriptionId: Int? = null
    var draftSaveJob: Job? = null
    var draftClearJob: Job? = null
    var sendJob: Job? = null
    var imageJob: Job? = null
    var timelineJob: Job? = null
    var imageLeaseTarget: ConversationRef? = null
    var refreshJob: Job? = null
    var composerGeneration = 0L
    val sendCoordinator = SendCoordinator(this)

    companion object {
        @JvmStatic
        suspend fun runSendDraft(
            activity: ConversationActivity,
            target: DirectSms,
            retry: Boolean,
            generation: Long,
            token: Long
        ) {
            // The finally block runs even when delivery throws or the coroutine is cancelled. A
            // newer attempt replaces draftSendToken, so a superseded attempt leaves
            // draftSendActive and the controls to the newer one.
            try {
                activity.deliverDirectSms(target, retry, generation)
            } finally {
                // Only the latest attempt may release the controls.
                if (activity.draftSendToken == token) {
                    activity.draftSendActive = false
                    activity.updateControls()
                }
            }
        }

        @JvmStatic
        suspend fun checkDraftBeforeSend(
            activity: ConversationActivity,
            threadId: Long,
            target: DirectSms,
            text: String
        ): Any {
            // A failed load stops the check before anything is saved or staged.
            val existing = when (val loaded = activity.draftRepository.loadDraft(threadId)) {
                is RepositoryFailure -> return DraftCheckError(2131886244)
                is RepositorySuccess -> loaded.value as Draft?
            }
            val draft: Draft?
            if (existing != null) {
                val storedRecipients = existing.recipients
                var stillCurrent = false
                // A stored draft counts only if its thread, body and decoded recipients all match
                // this send. Recipients are compared after validation, so two differently written
                // lists that validate to the same recipients still match.
                if (existing.threadId == threadId && existing.body == text && storedRecipients != null) {
                    val stored = RecipientValidation.validate(
                        ThreadRecipients(existing.threadId, RecipientCodec.decode(storedRecipients))
                    )
                    val current = RecipientValidation.validate(GroupTargets.recipientsOf(target, threadId))
                    stillCurrent = stored is ValidRecipients && current is ValidRecipients &&
                        stored.recipients == current.recipients
                }
                // A stale draft is reported, not overwritten, so the caller decides what to do
                // with it.
                if (!stillCurrent) {
                    return DraftCheckError(2131886283)
                }
                draft = existing
            } else {
                // With no stored draft, one is saved first, so a draft exists before staging.
                draft = when (val saved = activity.draftRepository.saveDraft(threadId, target.addresses, text)) {
                    is RepositoryFailure -> return DraftCheckError(2131886246)
                    is RepositorySuccess -> saved.value as Draft?
                }
            }
            // Staging uses an empty body and no attachments. Only a ComposeCompleted with no
            // failure lets the draft through.
            val outcome = activity.groupMmsComposerWorkflow.stageDraft(
                GroupTargets.recipientsOf(target, threadId),
                "",
                System.currentTimeMillis(),
                emptyList()
            )
            return when (outcome) {
                is ComposeRejected -> DraftCheckAborted
                is ComposeCompleted -> if (outcome.failure == null) DraftCheckPassed(draft) else DraftCheckAborted
            }
        }

        @JvmStatic
        suspend fun finalizeReservedMms(
            activity: ConversationActivity,
            threadId: Long,
            target: DirectSms
        ): Int? {
            // Every branch except an empty DraftFailure leaves reservedMmsDeferred set, and
            // sendMessage then refuses further direct sends.
            when (val outcome = activity.groupMmsComposerWorkflow.reconcileReservations(
                GroupTargets.recipientsOf(target, threadId)
            )) {
                is Staged -> {
                    val workflow = activity.groupMmsComposerWorkflow
                    val token = outcome.reservation.token
                    // Both the host cast and the scheduling are guarded. Any RuntimeException is
                    // swallowed, and only a scheduling failure is logged. The deferral is still
                    // recorded either way.
                    try {
                        val host = workflow.host as ActivityHost
                        try {
                            val applicationContext = (host.activity as ConversationActivity).applicationContext
                            MmsRecoveryScheduler.schedule(applicationContext, token)
                        } catch (e: RuntimeException) {
                            Log.e("ConversationActivity", "Deferred reserved MMS to recovery scheduling", e)
                        }
                    } catch (ignored: RuntimeException) {
                    }
                    activity.reservedMmsDeferred = true
                    return 2131886234
                }

                is BlockState, is ReservationRemoved -> {
                    activity.reservedMmsDeferred = true
                    return 2131886243
                }

                is DraftFailure -> {
                    // No reservations are pending, so the deferral is lifted and null tells the
                    // caller there is no status to show.
                    if (outcome.reservations.isEmpty()) {
                        activity.reservedMmsDeferred = false
                        return null
                    }
                    // Each reservation is scheduled on its own, so one failure does not stop the
                    // rest. The result is the same status as the Staged branch.
                    for (reservation in outcome.reservations) {
                        val workflow = activity.groupMmsComposerWorkflow
                        val token = reservation.token
                        try {
                            val host = workflow.host as ActivityHost
                            try {
                                val applicationContext = (host.activity as ConversationActivity).applicationContext
                                MmsRecoveryScheduler.schedule(applicationContext, token)
                            } catch (e: RuntimeException) {
                                Log.e("ConversationActivity", "Deferred reserved MMS to recovery scheduling", e)
                            }
                        } catch (ignored: RuntimeException) {
                        }
                    }
                    activity.reservedMmsDeferred = true
                    return 2131886234
                }
            }
        }
    }

    fun persistSubscription(subscription: SimSubscription) {
        val inputs = conversationInputs
        if (inputs != null) {
            // The selection is stored in memory before validation, so it stays updated even if
            // require throws IllegalArgumentException below.
            selectedSubscriptionId = subscription.subscriptionId
            val preferences = simPreferences
            val threadId = inputs.threadId
            require(threadId > 0L) { "A positive thread ID is required." }
            val subscriptionId = subscription.subscriptionId
            require(SubscriptionManager.isValidSubscriptionId(subscriptionId)) { "A valid subscription ID is required." }
            // The chosen SIM is remembered per thread.
            preferences.preferences.edit().putInt("thread_$threadId", subscriptionId).apply()
        }
    }

    fun sendMessage(target: ConversationRef, text: String, subscriptionId: Int) {
        // A send goes ahead only for the active target, when the composer still shows exactly this
        // text and the draft is discardable. Anything else falls through to the status at the end.
        if (activeTarget == target) {
            val currentText = binding.composerInput.text?.toString()
            if ((currentText ?: "") == text && isDraftDiscardable(target, text)) {
                when (target) {
                    is DirectSms -> {
                        // A send or image job already running blocks a new direct send with no
                        // status. Only the reserved-MMS deferral is reported.
                        if (sendJob == null && imageJob == null && !reservedMmsDeferred) {
                            if (!hasErrorCode(subscriptionId)) {
                                showStatus(2131886594)
                                return
                            }
                            val inputs = conversationInputs
                            if (inputs != null) {
                                val generation = composerGeneration
                                // Pending save and clear jobs are detached and then awaited inside
                                // the send. A save that is still writing then finishes before the
                                // message goes out, and later saves cannot join the old jobs.
                                val previousSave = draftSaveJob
                                val previousClear = draftClearJob
                                draftSaveJob = null
                                draftClearJob = null
                                // The in-flight flag and busy controls are set before launching,
                                // so a second tap sees the state at once.
                                directSendInFlight = true
                                setRefreshing(true)
                                // Holds the job back until sendJob has been assigned.
                                val started = CompletableDeferred<Unit>()
                                // UNDISPATCHED runs the body on this thread up to started.await(),
                                // which is the first suspension point.
                                sendJob = lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
                                    started.await()
                                    previousSave?.join()
                                    previousClear?.join()
                                    sendDirectMessage(target, text, generation)
                                }
                                started.complete(Unit)
                                return
                            }
                            showStatus(2131886206)
                            return
                        }
                        if (reservedMmsDeferred) {
                            showStatus(2131886234)
                            return
                        }
                    }

                    is GroupMms -> {
                        // Group sends are gated by groupSendInFlight instead of the reserved-MMS
                        // flag, and they need no conversationInputs. A busy state returns
                        // silently.
                        if (sendJob == null && imageJob == null && !groupSendInFlight) {
                            if (!hasErrorCode(subscriptionId)) {
                                showStatus(2131886594)
                                return
                            }
                            val previousSave = draftSaveJob
                            val previousClear = draftClearJob
                            draftSaveJob = null
                            draftClearJob = null
                            groupSendInFlight = true
                            setRefreshing(true)
                            // Holds the job back until sendJob has been assigned.
                            val started = CompletableDeferred<Unit>()
                            sendJob = lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
                                started.await()
                                previousSave?.join()
                                previousClear?.join()
                                sendGroupMessage(target, subscriptionId)
                            }
                            started.complete(Unit)
                        }
                    }
                }
                return
            }
        }
        showStatus(2131886283)
    }

    fun setComposerText(target: ConversationRef, text: String) {
        // Loading text for a target resets all edit tracking, so the loaded text is not treated as
        // a user change.
        composerTarget = target
        textEdited = false
        draftPersisted = false
        attachmentChanged = false
        // The watcher is muted while text is set programmatically. The finally block restores it
        // even if setText throws.
        suppressTextWatcher = true
        try {
            binding.composerInput.setText(text)
            // This puts the cursor at the end of the inserted text.
            binding.composerInput.setSelection(text.length)
        } finally {
            suppressTextWatcher = false
        }
    }

    fun handleSendResult(target: ConversationRef, result: ImageReconciliation) {
        when (result) {
            is LeaseRetained -> {
                applyImageState(result.imageState)
                composerImageToken = result.imageState.lease.token
                imageLeaseTarget = target
                showStatus(2131886188)
            }

            is DispatchRecord -> {
                applyImageState(result.imageState)
                val imageState = result.imageState
                // A committed blob ends the lease. The attachment becomes ready for this target
                // and is marked as changed for draft saving.
                if (imageState is BlobCommitted) {
                    composerImageToken = null
                    imageLeaseTarget = null
                    attachmentState = ReadyAttachment(target, imageState.blob)
                    attachmentChanged = true
                    hideSpinner()
                    return
                }
                // The lease is still open, so the token is kept as in LeaseRetained.
                if (imageState is LeaseHandle) {
                    composerImageToken = imageState.lease.token
                    imageLeaseTarget = target
                    showStatus(2131886188)
                    return
                }
                // Any other image state only reports the status.
                showStatus(2131886188)
            }

            is AwaitingBlobResult -> {
                applyImageState(result.imageState)
                composerImageToken = null
                imageLeaseTarget = null
                attachmentState = result.attachment
                hideSpinner()
            }

            is Removed -> {
                clearComposerImage()
                attachmentState = null
                hideSpinner()
                setImageBusy(false)
            }

            is FailedWithReason -> {
                val reason = result.reason
                // Only a missing lease is recorded. Nothing here clears imageLeaseMissing again.
                if (reason == ImageLeaseResult.LEASE_MISSING) {
                    imageLeaseMissing = true
                }
                Log.e("ConversationActivity", "Composer image lease reconciliation failed: $reason")
                showStatus(2131886188)
            }
        }
    }

    fun setRefreshing(busy: Boolean) {
        // The flag is set before the refresh, so updateControls reads the new value.
        controlsBusy = busy
        updateControls()
    }
}
