package com.lannerix.jennamessages.thread

import androidx.lifecycle.lifecycleScope
import checks.ClosableUtils
import com.lannerix.jennamessages.R
import app.composer.image.BlobCommitted
import composer.CallbackIdentity
import app.composer.image.ImageLeaseStore
import composer.ImageLeaseToken
import app.composer.image.LeaseHandle
import app.composer.image.PageResult
import composer.PendingLease
import app.composer.image.RemovalConfirmed
import app.composer.image.StoreAccessor
import gate.ImageLeaseGate
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import lease.ConversationRef
import lease.EmptyMarker
import app.messaging3.GroupMms
import app.messaging3.InvalidLeaseState
import app.messaging3.NeedsBlobOnlyRelease
import app.composer.image.OutgoingReleased
import lease.PendingLoadRequest
import lease.ProcessOutcome
import app.messaging3.ReadyLeaseState
import lease.ReleaseRequested
import lease.StartMode
import app.messaging3.ThreadPair
import lease.TicketNotStarted
import app.messaging3.TicketStartedState
import app.mail.support.MailSupport
import model.Conversation
import app.ui.AccentActivity

class ConversationActivity : AccentActivity() {
    var inFlightImageLease: ConversationRef? = null
    var pendingImageTarget: ConversationRef? = null
    val imageLeaseGate = ImageLeaseGate()
    var composerImageLease: StoreAccessor? = null
    var conversation: Conversation? = null
    var loadJob: Job? = null
    var attachmentJob: Job? = null
    var audioLauncher: Job? = null
    var composerSendJob: Job? = null
    var composerImageToken: ImageLeaseToken? = null
    lateinit var composerImageLeaseStore: ImageLeaseStore
    var composerImageRestoreInvalid = false
    var currentDraftKey: ConversationRef? = null
    var activeLoadRequest: PendingLoadRequest? = null

    // Resumes recovery of an in-flight composer image once no other load, lease or token is active.
    fun restoreInFlightImage() {
        val pendingDraft = inFlightImageLease ?: return
        val conversation = this.conversation ?: return
        if (activeLoadRequest != null || composerImageLease != null || composerImageToken != null) return
        if (audioLauncher?.isActive == true) return
        val validation = MailSupport.validateRecipients(ClosableUtils.recipientCheck(conversation.threadId, pendingDraft))
        if (validation !is ReadyLeaseState) {
            if (validation is InvalidLeaseState) {
                composerImageRestoreInvalid = true
                showStatus(R.string.mms_recipient_required)
                updateControls()
                return
            }
            // Any validation result other than ready or invalid is treated as unreachable.
            throw NoWhenBranchMatchedException()
        }
        // With no gate state, an EmptyMarker for the pending draft stands in, so the draft check
        // below passes.
        val current = imageLeaseGate.current() ?: EmptyMarker(pendingDraft)
        // If the gate holds a different draft, the restore is refused.
        if (current.draft != pendingDraft) {
            composerImageRestoreInvalid = true
            showStatus(R.string.mms_recipient_required)
            return
        }
        val restoreOutcome = imageLeaseGate.transitionTo(StartMode.RECOVERY, current)
        when (restoreOutcome) {
            is TicketStartedState -> {
                val validRecipients = validation.value
                val ticket = restoreOutcome.ticket
                // The job is kept in audioLauncher, so the isActive check above blocks a second
                // restore while it runs.
                audioLauncher =
                    lifecycleScope.launch {
                        restoreComposerImage(validRecipients, ticket, pendingDraft)
                    }
            }
            // The gate declined to start, so controls are left as they were.
            TicketNotStarted -> return
            else -> throw NoWhenBranchMatchedException()
        }
        updateControls()
    }

    // Releases the composer image held under the given lease, acquiring a blob-only release lease when none is given.
    suspend fun releaseComposerImage(act: StoreAccessor, lease: ThreadPair?): Boolean {
        // The draft is taken from the first non-null source in this order: the given lease, the
        // gate's current state, pendingImageTarget, inFlightImageLease, the active load's message,
        // then currentDraftKey only if it is a GroupMms. If none is found, nothing is released.
        val draft = lease?.second?.draft
            ?: imageLeaseGate.current()?.draft
            ?: pendingImageTarget
            ?: inFlightImageLease
            ?: activeLoadRequest?.message
            ?: currentDraftKey as? GroupMms ?: return false
        val leaseKey = toLeaseKey(draft, act)

        val ticket =
            lease
                ?: run {
                    // A blob-only release ticket is acquired only when the caller passed no lease.
                    if (!imageLeaseGate.canAcquire(toLeaseKey(draft, act))) return false
                    when (val start = imageLeaseGate.transitionTo(StartMode.BLOB_ONLY_RELEASE, leaseKey)) {
                        is TicketStartedState -> start.ticket
                        TicketNotStarted -> return false
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
        // From here on, each failure calls releaseLease(ticket) before returning false so the
        // ticket is not left held. This includes a lease the caller passed in.
        if (!imageLeaseGate.replaceTicket(ticket, leaseKey)) {
            releaseLease(ticket)
            return false
        }

        // The release continues only when the gate answers NeedsBlobOnlyRelease.
        if (imageLeaseGate.applyRelease(ticket, toLeaseSource(act, true), ReleaseRequested, currentDraftKey as? GroupMms) !is NeedsBlobOnlyRelease) {
            releaseLease(ticket)
            return false
        }

        // LeaseHandle and BlobCommitted accessors must be committed first. Any other accessor goes
        // on unchanged.
        val handledAsBlob =
            if (act is LeaseHandle || act is BlobCommitted) {
                when (val comm = with(composerImageLeaseStore) { runSafely { commitImage(act) } }) {
                    is PageResult -> comm.value
                    else -> {
                        releaseLease(ticket)
                        return false
                    }
                }
            } else {
                act
            }

        val leaseLike =
            when (handledAsBlob) {
                is PendingLease ->
                    if (handledAsBlob.failure == null &&
                        handledAsBlob.conflict == null &&
                        handledAsBlob.rejection == null
                    ) {
                        when (val removeResult = with(composerImageLeaseStore) { runSafely { confirmRemoval(handledAsBlob, CallbackIdentity) } }) {
                            is PageResult -> removeResult.value
                            else -> {
                                releaseLease(ticket)
                                return false
                            }
                        }
                    } else {
                        releaseLease(ticket)
                        return false
                    }
                else -> handledAsBlob
            }

        val confirmed = leaseLike as? RemovalConfirmed
            ?: run {
                releaseLease(ticket)
                return false
            }

        // The proof must be the same CallbackIdentity that was passed to confirmRemoval.
        if (confirmed.proof != CallbackIdentity) {
            releaseLease(ticket)
            return false
        }

        val result =
            with(composerImageLeaseStore) { runSafely { releaseBlob(confirmed) } }
        if (result !is PageResult) {
            releaseLease(ticket)
            return false
        }

        // On success the ticket is settled rather than released, and true is returned only for an
        // OutgoingReleased result.
        val outgoingRelease =
            imageLeaseGate.settle(ticket, ProcessOutcome.LEASE_RELEASED, draft = currentDraftKey as? GroupMms)
                as? OutgoingReleased
        return outgoingRelease != null
    }
}
