package com.lannerix.jennamessages.thread

import android.os.Bundle
import app.messaging3.Authority
import conversation.BlobPresence
import app.messaging3.ComposerImageOutgoingFence
import app.messaging3.ComposerResultHandler
import app.messaging3.ComposerTarget
import app.messaging3.ConversationItem
import app.messaging3.ConversationRepository
import app.messaging3.DirectSms
import app.messaging3.GroupMms
import app.messaging3.ImageAttachmentSpec
import app.messaging3.Lease
import conversation.LeaseReason
import conversation.LeaseRejected
import conversation.LeaseReleased
import app.messaging3.Marker
import app.messaging3.NeedsBlobOnlyRelease
import app.messaging3.PreserveAuthority
import conversation.ReadinessState
import app.messaging3.ReadyLeaseState
import conversation.SendRequest
import conversation.StagedActiveLoad
import app.messaging3.ThreadAdapter
import app.messaging3.ThreadPair
import conversation.ValueHolder
import databinding.ConversationBinding
import databinding.PartList
import app.sms.ConversationInputs
import app.sms.SmsDraftRepository
import f.a_2
import gate.ConversationGate
import app.composer.image.AbsentOutcome
import app.composer.image.BlobCommitted
import app.composer.image.BlobCorruptState
import app.composer.image.BlobMissingState
import imagelease.CallbackIdentity
import app.composer.image.ComposerImageProvider
import app.composer.image.ComposerImageToken
import app.composer.image.ImageLeaseStore
import app.composer.image.LeaseHandle
import app.composer.image.LeaseOwnerKey
import app.composer.image.LeaseReleaser
import app.composer.image.OutgoingReleased
import app.composer.image.OutgoingTransferred
import app.composer.image.OutgoingTransferring
import app.composer.image.PageResult
import app.composer.image.ProviderAdopted
import app.composer.image.ProviderAdopting
import imagelease.ProviderLinked
import app.composer.image.RemovalConfirmed
import app.composer.image.StoreAccessor
import kotlinx.coroutines.Job
import leasekey.buildLeaseKey
import app.messaging.MessagingHelper
import app.messaging2.MessageHandler
import mmsdispatch.DispatchedOutcome
import app.draft.DraftOutcome
import app.draft.DraftUnavailableFailure
import app.draft.RecoveryStore
import app.mms2.DraftAttachment
import app.mms2.DraftErrorReason
import app.mms2.RecipientMismatchError
import recipients.validateRecipients
import mms.staging.RecorderSession
import settings.SimPreferences
import app.ai.SmsHelper
import subscription.SubscriptionReader
import app.ui.AccentActivity

class ConversationActivity : AccentActivity() {

    private lateinit var binding: ConversationBinding
    private var conversation: ConversationRepository? = null
    private var draftRepository: SmsDraftRepository? = null
    private var groupMmsComposerWorkflow: PartList? = null
    private var groupMmsImageLeaseCoordinator: PartList? = null
    private var audioSession: MessagingHelper? = null
    private var draftComposer: MessageHandler? = null
    private var attachmentLoader: MessageHandler? = null
    private var composerController: SmsHelper? = null
    private var recordingHandler: MessageHandler? = null
    private var draftStore: SubscriptionReader? = null
    private var simPreferences: SimPreferences? = null
    private var messageAdapter: ThreadAdapter? = null
    private var outgoingMmsJournal: RecoveryStore? = null
    private var composerImageStore: LeaseReleaser? = null
    private lateinit var composerImageLeaseStore: ImageLeaseStore
    private var composerImageCoordinator: ComposerImageProvider? = null
    private var conversationInputs: ConversationInputs? = null
    private var currentDraftKey: ComposerTarget? = null
    private var composerBodyTarget: ComposerTarget? = null
    private var composerBodyAwaitingFirstTarget: Boolean = false
    private var composerBodyRestoreInvalid: Boolean = false
    private var composerDraftDirty: Boolean = false
    private var composerImageFlag: Boolean = false
    private var imageSendError: Job? = null
    private var attachmentJob: Job? = null
    private var composerSendJob: Job? = null
    private var attachmentLauncher: Job? = null
    private var draftJob: Job? = null
    private var audioLauncher: Job? = null
    private var isLoading: Boolean = false
    private var loadJob: Job? = null
    private var deleteJob: Job? = null
    private var committedTicket: ConversationItem? = null
    private var draftSendBlocked: Boolean = false
    private var draftAttachBlocked: Boolean = false
    private var directMmsEditRequired: Boolean = false
    private var directMmsOwnershipBlocked: Boolean = false
    private var imagePickerTarget: ComposerTarget? = null
    private var inFlightImageLease: ComposerTarget? = null
    private var pendingImageTarget: ComposerTarget? = null
    private var pendingTextTarget: ComposerTarget? = null
    private var loadJob2: Job? = null
    private var draftVersion: Long = 0
    private val imageLeaseGate = ConversationGate().apply { imageSessionEpoch = 1L }
    private val capabilityChecker = ConversationGate().apply { recipientAuthority = ReadinessState.READY }
    private var pendingDraftResult: Any = emptyList<Any>()
    private var attachments: List<Any> = emptyList()
    private var isLocked: Boolean = false
    private var activeLoadRequest: ConversationItem? = null
    private var composerImageLease: StoreAccessor? = null
    private var pendingRequest: ComposerImageOutgoingFence? = null
    private var composerImageToken: ComposerImageToken? = null
    private var composerImageLeaseOwner: LeaseOwnerKey? = null
    private var composerImageSaved: Boolean = false
    private var composerImageRestoreInvalid: Boolean = false
    private var composerImageRecoveryPending: Boolean = false
    private var pendingFile: DraftAttachment? = null
    private var audioDraft: DraftAttachment? = null
    private var activeRecorder: RecorderSession? = null
    private var recordingJob: Job? = null
    private var recordingSeconds: Int = 0
    private var isFinishing: Boolean = false
    private var requestTimestamp: Long? = null
    private var hasRequestTimestamp: Boolean = false
    private var lastSeenTimestamp: Long = 0L
    private var suppressTextWatcher: Boolean = false
    private var hasSavedState: Boolean = false
    private var subscriptionId: Int? = null
    private var attachmentsLocked: Boolean = false
    private val imagePickerLauncher = registerForActivityResult(a_2(0), ComposerResultHandler(this, 1))
    private val permissionLauncher = registerForActivityResult(a_2(2), ComposerResultHandler(this, 2))
    private val attachmentPickerLauncher = registerForActivityResult(a_2(0), ComposerResultHandler(this, 0))

    private suspend fun resolveStagedImage(
        token: ComposerImageToken,
        expectedGroupMms: ComposerTarget?,
    ): StoreAccessor? {
        // Without a lease owner there is nothing to look up, so no store call is made.
        val ownerKey = this.composerImageLeaseOwner ?: return null
        // Missing and corrupt entries still yield their image so callers can act on degraded
        // leases. Any other outcome returns null.
        val resolved = when (
            val result = this.composerImageLeaseStore.lookupLeaseFor(ownerKey, token)
        ) {
            is PageResult<*, *> -> result.value as StoreAccessor
            is BlobMissingState -> result.image
            is BlobCorruptState -> result.image
            else -> return null
        }
        // The store may hand back a lease whose store token differs from the one asked for; only
        // an exact token match is accepted.
        if (resolved.store.token != token) return null
        // For a group target, the staged image must also belong to the validated lease key for
        // this thread. A mismatch on owner or recipient yields null.
        if (expectedGroupMms != null) {
            val inputs = this.conversationInputs ?: return null
            val target = validateRecipients(
                buildLeaseKey(inputs.threadId, expectedGroupMms),
            ) as? ReadyLeaseState ?: return null
            val expected = target.target
            // OutgoingReleased carries its own ownerKey, which is used in place of the store's.
            // toLeaseKey applies the same rule.
            val providerKey = resolved.let { staged ->
                when (staged) {
                    is OutgoingReleased -> staged.ownerKey
                    else -> staged.store.ownerKey
                }
            }
            if (
                providerKey != expected.ownerKey ||
                resolved.store.recipientKey != expected.recipientKey
            ) return null
        }
        // Composer state is only updated once every check has passed, so a rejected lookup leaves
        // it untouched.
        setComposerTargetState(resolved)
        return resolved
    }

    private fun matchesCurrentThread(outcome: DraftOutcome): Boolean {
        return when (outcome) {
            is DraftUnavailableFailure -> {
                // A missing draft only counts for this thread when the failure is a
                // promotion-state conflict.
                val reason = outcome.reason
                reason is RecipientMismatchError &&
                    reason.errorReason == DraftErrorReason.PROMOTION_STATE_CONFLICT
            }
            is DispatchedOutcome ->
                outcome.record.retryFailure?.promotionSource?.expectedThreadId ==
                    this.conversationInputs?.threadId
            else -> false
        }
    }

    /**
     * 校验当前线程的图片租约并决定如何释放。需要提交的租约交给 [commitOutgoing] 处理，
     * 提交成功后清理状态。
     */
    private suspend fun releaseLeaseIfMissing(
        fence: ThreadPair,
        target: ComposerTarget,
    ): Boolean {
        // Each early return here leaves gate and composer state unchanged and reports false.
        val inputs = this.conversationInputs ?: return false
        val validatedTarget = validateRecipients(
            buildLeaseKey(inputs.threadId, target),
        ) as? ReadyLeaseState ?: return false
        val expectedKey = validatedTarget.target
        val authority = this.imageLeaseGate.authorityFor(fence) ?: return false
        // A Lease authority is looked up by owner and token. A Marker only knows the owner, taken
        // from the validated target.
        val storeResult = when (authority) {
            is Lease -> this.composerImageLeaseStore.lookupLeaseFor(authority.ownerKey, authority.token)
            is Marker -> this.composerImageLeaseStore.lookupLease(expectedKey.ownerKey)
        }
        // The store lookup suspends, so the fence may have been superseded meanwhile; a stale
        // result is dropped before it can release or bind anything.
        if (!this.imageLeaseGate.isCurrent(fence)) return false
        // With no blob at all, only a LeaseRejected decision leads to recording LEASE_MISSING. Any
        // other decision just releases the ticket.
        if (storeResult == AbsentOutcome) {
            val releaseFence = this.imageLeaseGate.decideRelease(
                fence,
                BlobPresence.MISSING,
                ValueHolder,
                this.currentDraftKey as? GroupMms,
            )
            if (releaseFence !is LeaseRejected) {
                releaseTicket(fence)
                return false
            }
            if (
                this.imageLeaseGate.recordRelease(
                    fence,
                    LeaseReason.LEASE_MISSING,
                    this.currentDraftKey as? GroupMms,
                ) !is LeaseReleased
            ) {
                return false
            }
            // State is cleared only after the gate confirms the release, so a refused record keeps
            // the current composer state.
            tryClearState()
            return true
        }
        // Only a fully resolved page result may mark a committed blob as healthy.
        val canDeletePrivateFile = storeResult is PageResult<*, *>
        val ref = when (storeResult) {
            is PageResult<*, *> ->
                (storeResult.value as StoreAccessor)
            is BlobMissingState ->
                storeResult.image
            is BlobCorruptState ->
                storeResult.image
            else -> {
                releaseTicket(fence)
                return false
            }
        }
        val target = toLeaseKey(target, ref)
        // The || short-circuits, so bindLease is only called once owner and recipient already
        // match. A mismatched lease is never bound to the fence.
        if (
            target.ownerKey != expectedKey.ownerKey ||
            ref.store.recipientKey != expectedKey.recipientKey ||
            !this.imageLeaseGate.bindLease(fence, target)
        ) {
            releaseTicket(fence)
            return false
        }
        val releaseFence = this.imageLeaseGate.decideRelease(
            fence,
            toLeaseSource(ref, canDeletePrivateFile),
            ValueHolder,
            this.currentDraftKey as? GroupMms,
        )
        // Only NeedsBlobOnlyRelease reaches the commit. PreserveAuthority keeps the lease and
        // records LEASE_RETAINED, and every other decision releases the ticket.
        if (releaseFence !is NeedsBlobOnlyRelease) {
            if (releaseFence is PreserveAuthority) {
                return this.imageLeaseGate.recordRelease(
                    fence,
                    LeaseReason.LEASE_RETAINED,
                    this.currentDraftKey as? GroupMms,
                ) is LeaseReleased
            }
            releaseTicket(fence)
            return false
        }
        // State is cleared only on a successful commit. On failure the lease state stays as it
        // was.
        val committed = commitOutgoing(ref, fence)
        if (committed) {
            tryClearState()
        }
        return committed
    }

    private fun toLeaseSource(
        ref: StoreAccessor,
        canDeletePrivateFile: Boolean,
    ): BlobPresence = when (ref) {
        is LeaseHandle ->
            BlobPresence.PRIVATE_ONLY
        is BlobCommitted ->
            if (canDeletePrivateFile) {
                BlobPresence.HEALTHY_BLOB_COMMITTED
            } else {
                BlobPresence.PRIVATE_ONLY
            }
        is ProviderAdopting ->
            BlobPresence.PROVIDER_BACKED
        is ProviderAdopted ->
            BlobPresence.PROVIDER_BACKED
        is ProviderLinked ->
            if (ref.providerUri == null) {
                BlobPresence.PRIVATE_ONLY
            } else {
                BlobPresence.PROVIDER_BACKED
            }
        is RemovalConfirmed ->
            if (ref.evidence == CallbackIdentity) {
                BlobPresence.PRIVATE_ONLY
            } else {
                BlobPresence.PROVIDER_BACKED
            }
        is OutgoingTransferring ->
            BlobPresence.OUTGOING
        is OutgoingTransferred ->
            BlobPresence.OUTGOING
        is OutgoingReleased ->
            BlobPresence.OUTGOING
    }

    private fun toDraftSnapshot(fence: ComposerImageOutgoingFence): Authority =
        Authority(
            fence.target,
            fence.text,
            fence.timestamp,
        )

    private fun buildTargetFromInput(
        target: ComposerTarget,
    ): SendRequest = createSendRequest(
        target,
        binding.composerInput.text?.toString().orEmpty(),
    )

    private fun toLeaseKey(
        target: ComposerTarget,
        ref: StoreAccessor,
    ): Lease = Lease(
        target,
        when (ref) {
            is OutgoingReleased -> ref.ownerKey
            else -> ref.store.ownerKey
        },
        ref.store.token,
    )

    private fun saveTarget(
        outState: Bundle,
        target: ComposerTarget?,
        keep: String,
        bundle: String,
        outgoingTransferred: String,
        name: String,
    ) {
        // A null target removes only the kind key. Address or thread keys left behind are ignored,
        // because restoreTarget reads the kind first.
        when (target) {
            null -> outState.remove(keep)
            is DirectSms -> {
                outState.putString(keep, "direct")
                outState.putString(bundle, target.address)
            }
            is GroupMms -> {
                outState.putString(keep, "group")
                outState.putLong(outgoingTransferred, target.threadId)
                outState.putStringArrayList(name, ArrayList(target.addresses))
            }
        }
    }

    private fun restoreTarget(
        savedInstanceState: Bundle,
        source: String,
        pdu: String,
        threadIdKey: String,
        string: String,
    ): ComposerTarget? {
        // An unknown or absent kind restores no target.
        when (savedInstanceState.getString(source)) {
            "group" -> {
                // A missing thread id reads as -1, so only a positive id together with a non-empty
                // address list restores a group.
                val threadId = savedInstanceState.getLong(threadIdKey, -1L)
                val addresses = savedInstanceState.getStringArrayList(string)
                if (threadId > 0L && addresses != null && addresses.isNotEmpty()) {
                    return GroupMms(threadId, addresses.toList())
                }
            }
            "direct" -> {
                // A blank address is treated as absent, so no DirectSms is built from it.
                val address = savedInstanceState.getString(pdu)
                    ?.takeIf { !it.isBlank() }
                if (address != null) {
                    return DirectSms(address = address)
                }
            }
        }
        return null
    }

    private fun clearDraftIfMatches(
        text: String,
        threadId: Long,
        image: DraftAttachment?,
    ): Boolean {
        if (!isTextCurrent(text, threadId)) return false
        val request = this.activeLoadRequest
        // With no active load, the draft matches only if no image is expected. A staged load never
        // matches, so a clear cannot race an image still loading.
        val matches = when (request) {
            null -> image == null
            is StagedActiveLoad -> false
            is ImageAttachmentSpec -> request.image == image
        }
        if (!matches) return false
        // The watcher is muted so clearing the field is not taken as a user edit. The finally
        // re-enables it even if the clear throws.
        this.suppressTextWatcher = true
        try {
            this.binding.composerInput.text?.clear()
        } finally {
            this.suppressTextWatcher = false
        }
        // After clearing, the body belongs to the current draft key, and the restore and awaiting
        // flags are reset to match.
        this.composerBodyTarget = this.currentDraftKey
        this.composerBodyAwaitingFirstTarget = false
        this.composerBodyRestoreInvalid = false
        this.activeLoadRequest = null
        this.audioDraft = null
        this.composerDraftDirty = false
        hideSpinner()
        this.isLocked = false
        updateStatusText()
        updateAttachmentViews()
        updateControls()
        return true
    }
}
