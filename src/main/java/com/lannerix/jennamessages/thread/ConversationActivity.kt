package com.lannerix.jennamessages.thread

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import kotlinx.coroutines.currentCoroutineContext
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
import app.messaging3.ThreadRow
import app.invalidation.MultiFunctionReference
import app.messaging3.ThreadPair
import conversation.ValueHolder
import com.lannerix.jennamessages.databinding.ConversationBinding
import com.google.common.io.ByteStreams
import databinding.PartList
import app.sms.ConversationInputs
import app.ui.AccentActivity
import app.sms.SmsDraftRepository
import app.sms.SmsSegmentCounter
import app.status.SendStatus
import androidx.activity.result.contract.ActivityResultContracts
import gate.ConversationGate
import app.composer.image.AbsentOutcome
import app.composer.image.BlobCommitted
import app.composer.image.Loaded
import coil.load
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import app.composer.image.BlobCorruptState
import app.composer.image.cleanupLease
import app.composer.image.BlobMissingState
import app.composer.image.RemovalProof.CallbackIdentity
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
import imagelease.providerUri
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
import app.format.SubscriptionReader
import android.util.Log
import com.lannerix.jennamessages.R
import app.composer.image.ProviderPending
import app.composer.image.RemovalProof.CallbackIdentity as RemovalChecked
import app.draft.CarrierPolicyUnavailableFailure
import app.draft.InvalidDestinationFailure
import app.draft.InvalidMessageFailure
import app.draft.PolicyUnavailable
import app.draft.RejectedFailures
import app.imagegate.ImageLeaseGate
import android.net.Uri
import app.composer.image.ImportedState
import app.composer.image.RejectedState
import app.composer.image.SizeLimitExceededObserved
import app.composer.image.SourceState
import app.composer.image.UnsupportedMimeType
import app.composer.image.UnsupportedUri
import app.messaging3.GroupMmsComposerLeaseTarget
import app.messaging3.MediaRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.messaging3.BlockedState
import messaging.CallbackFailureEntry
import messaging.CleanupFailed
import messaging.CleanupSkipped
import messaging.Delivered
import app.messaging3.DraftFailure
import app.messaging3.DraftState
import messaging.Dropped
import messaging.EditableDraft
import app.messaging3.NoRecipient
import app.messaging3.OperationOwned
import messaging.Pending
import app.messaging3.PendingTarget
import app.messaging3.PromotionState
import app.messaging3.Queued as QueuedOperation
import app.messaging3.RecipientMarker
import app.messaging3.Retained as RetainedOperation
import app.messaging3.RoutingState
import messaging.SendAction
import app.messaging3.SendAsSms
import app.messaging3.SmsDraftState
import app.messaging3.FailureResult2
import outgoing.OutgoingTextSms
import app.sms.Accepted
import app.sms.DispatchFailed
import app.sms.PersistenceFailed
import app.sms.Rejected
import app.sms.SecurityFailure
import app.sms.ProcessOutcome as SmsProcessOutcome
import threads.threadRecipientsFor
import android.telephony.SubscriptionManager
import androidx.lifecycle.lifecycleScope
import codec.RecipientCodec
import conversation.AttachmentState
import app.messaging3.AwaitingBlobResult
import app.messaging3.AwaitingIntent
import app.messaging3.BlockState
import app.messaging3.ConversationRef
import app.draft.DispatchRecord
import app.messaging3.FailedState
import app.messaging3.Idle
import app.messaging3.Ready2
import app.messaging3.DraftState2
import app.messaging3.sendMessageCoroutine2
import app.messaging3.conversationLoadCoroutine
import app.messaging3.launchMain
import app.messaging3.FailedWithReason
import conversation.ImageLeaseResult
import conversation.ImageReconciliation
import conversation.LeaseRetained
import app.messaging3.PruneReport
import conversation.ReadyAttachment
import app.messaging3.Removed
import conversation.ReservationRemoved
import app.messaging3.Staged
import core.GroupMmsComposerWorkflow
import app.sms.Draft
import app.sms.Failure as RepositoryFailure
import app.sms.ValueHolder as RepositorySuccess
import host.ActivityHost
import host.SendCoordinator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import lists.ConversationListHolder
import mms.MmsRecoveryScheduler
import recipients.ComposeCompleted
import recipients.ComposeRejected
import recipients.RecipientValidation
import app.mms2.ThreadRecipients
import recipients.ValidRecipients
import targets.GroupTargets
import android.media.MediaRecorder
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import composer.ComposerImageSelection
import composer.ComposerState
import app.messaging3.AdapterMessage
import app.messaging3.DraftRestoreJob
import app.messaging3.NotificationCancelJob
import app.messaging3.SubscriptionRefresh
import conversation.AttachmentImport
import app.messaging3.ComposerDraft
import app.messaging3.ComposerNotice
import app.messaging3.ConversationThreadUiContext
import app.messaging3.KeepPosition
import app.messaging3.LatestMessage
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
import app.messaging3.Transport
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import lease.LeaseGate
import messaging.ComposerRejected
import messaging.ComposerUnavailable
import messaging.DirectMmsHeld
import messaging.DirectMmsReleased
import app.mms2.SendFailure
import recording.RecordingFailure
import mms.staging.RecordingInfoListener
import mms.staging.StartedSession
import text.ComposerText
import formatting.recipientTitle
import androidx.annotation.StringRes
import closables.ClosableUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.messaging3.ActiveSubscription
import app.messaging3.ComposerImageAdoptStarter
import conversation.DraftNotDiscardable
import conversation.DraftPending
import conversation.ComposerDraftState
import conversation.ExitDenied
import conversation.ExitGranted
import conversation.ExitTrigger
import conversation.GroupImageLeaseStarter
import app.messaging3.ImageExitStarter
import app.messaging3.InvalidLeaseState
import app.messaging3.Message
import conversation.OutgoingFenceLoad
import conversation.ProcessOutcome
import drafts.DraftFingerprints
import app.mms2.DraftValidation
import app.mms2.Success
import drafts.Unreconciled
import android.app.role.RoleManager
import composer.GroupMmsComposerImageLeaseCoordinator
import conversation.ActiveLease
import conversation.ComposerTicket
import app.messaging3.DraftCache
import conversation.DraftImageFound
import conversation.DraftImageMissing
import conversation.GateEntered
import conversation.GateRejected
import conversation.ImageGateKey
import conversation.ImageGateState
import app.messaging3.DirectSms as PendingConversationRef
import conversation.Provider
import conversation.SendingThreadState
import app.messaging3.GroupMms as ThreadConversationRef
import draftimages.lookupDraftImage
import drafts.draftKeyOf
import app.composer.image.BlobState
import image.LeaseGranted
import image.LeaseInUse
import image.LeaseRecovered
import java.util.ArrayList
import smsrole.DefaultSmsStatus
import invalidation.ErrorRecord
import app.messaging3.Editable2
import app.mms2.MmsDraftMessage
import mms.ProviderSuccess
import recovery.RecoveryScheduler
import sms.DraftSuccess
import app.sms.Failure
import composerimage.ComposerImageLease
import outgoing.GroupMmsComposerImageOutgoingCoordinator
import app.sms.InvalidInput
import sms.Saved
import staging.stagedImageFor
import app.messaging3.AdoptedImageResult
import thread.DirectSmsMmsActiveSession
import thread.ImageRequestState
import thread.LeaseGateState
import app.messaging3.LoadError
import composer.PendingLease
import app.composer.image.commitImage
import app.composer.image.confirmRemoval
import app.composer.image.releaseBlob
import lease.EmptyMarker
import lease.ReleaseRequested
import lease.StartMode
import lease.TicketNotStarted
import app.messaging3.TicketStartedState
import app.conversation.Conversation
import B1.MessageCoordinator
import B1.OutgoingIntentSender
import I4.SenderAdapter
import app.sms.parseConversationIntent
import app.sms.InvalidImageToken
import app.sms.MissingTargetMessage
import app.sms.MissingThreadId
import app.sms.NoConversation
import app.sms.SmsMessageStore as SmsProvider
import app.sms.Valid
import mms.staging.SharedPrefsCallbackStore
import app.draft.DeliveryIssueRepository
import app.mms2.MmsTextDraftRepository
import app.mms4.MmsUtils
import c3.ConversationCallback
import kotlin.jvm.internal.Ref.ObjectRef
import app.messaging3.ComposeTextWatcher
import app.messaging3.ConversationActionListener
import app.ui.SystemBarsInsetsListener
import app.ui.ViewAttachListener
import G0.ScrollbarListener
import app.compose.coroutines.BackCancelHandler
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.recyclerview.widget.LinearLayoutManager
import android.provider.Telephony
import android.view.MenuItem
import android.text.format.Formatter
import images.FailedReservation
import images.ImageLeaseId
import images.LeaseStored
import images.reservationOf
import images.ProviderBackedReservation
import images.ReleasedReservation
import keys.draftKey
import app.messaging3.GroupMms as ConversationTarget
import lease.DraftLoaded
import lease.ImageAdopted
import lease.ImageBacking
import lease.ImageBound
import app.messaging3.Lease as ImageLeaseKey
import lease.ImageLeaseTicket
import lease.ImageMissing
import lease.ImageReleased
import lease.LeaseAction
import lease.LeaseDenied
import lease.LeaseGranted as GateLeaseGranted
import lease.LeaseEndReason
import lease.LeaseEnded
import lease.LeaseSession
import lease.NoAction
import lease.QueuedLease
import lease.StagedImage
import lease.TargetLeaseOwner
import staging.contentReference
import staging.imageIdentity
import staging.stagingState
import tasks.TaskHandle
import android.content.Intent
import attachment.ImageLease
import attachment.ImageLeaseOwner
import attachment.ImageToken
import chat.AttachmentRequest
import app.messaging3.ComposerTarget as ConversationKey
import app.messaging3.DirectSms as DirectConversationKey
import app.messaging3.GroupMms as DraftConversationKey
import chat.Fence
import chat.FenceReason
import chat.Fenced
import chat.ImageAttachmentRequest
import app.messaging3.HasDraft as LeaseKey
import app.messaging3.MessageStatus
import chat.NotFenced
import app.messaging3.Marker as TargetLeaseKey
import com.lannerix.jennamessages.MainActivity
import image.ImageCapture
import image.ImageDimensions
import image.ImageSize
import media.MediaFile
import store.MessageStore

@Suppress("LongMethod")
class ConversationActivity : AccentActivity() {

    /**
     * Inflated only in onCreate, after the SMS permission check passes; methods that can run
     * before that, or on a screen that is leaving without views, check ::binding.isInitialized
     * first.
     */
    lateinit var binding: ConversationBinding
    /**
     * The parsed intent inputs, null when parseConversationIntent did not answer Valid; most
     * loads, saves and sends return early on null, and its thread id scopes the draft, SIM
     * preference and timeline cache lookups.
     */
    var conversation: ConversationInputs? = null
    /**
     * Direct-recipient text drafts keyed by thread id; checkDraftBeforeSend, completeMmsSend and
     * persistTextDraft match its results as the repository's success and failure types.
     */
    lateinit var draftRepository: SmsDraftRepository
    lateinit var smsSegmentCounter: SmsSegmentCounter
    /**
     * Group MMS work: thread state for loadGroupDraft, ownership for completeMmsSend, saves for
     * persistDraft and reservation reconciling for finalizeReservedMms.
     */
    lateinit var groupMmsComposerWorkflow: GroupMmsComposerWorkflow
    lateinit var audioSession: MessagingHelper
    lateinit var draftComposer: MessageHandler
    lateinit var attachmentLoader: MessageHandler
    lateinit var composerController: SmsHelper
    private var recordingHandler: MessageHandler? = null
    lateinit var draftStore: SubscriptionReader
    lateinit var simPreferences: SimPreferences
    lateinit var messageAdapter: ThreadAdapter
    /**
     * The outgoing MMS recovery journal, handed to the group workflow (wrapped in an ObjectRef)
     * and to audioSession, so both use this one instance.
     */
    lateinit var outgoingMmsJournal: RecoveryStore
    /**
     * These three are built first in onCreate and in this order, because the lease store wraps the
     * image store and the image provider wraps both.
     */
    internal lateinit var composerImageStore: LeaseReleaser
    internal lateinit var composerImageLeaseStore: ImageLeaseStore
    internal lateinit var composerImageCoordinator: ComposerImageProvider
    /** The same inputs as [conversation]: the split files named the one field both ways. */
    val conversationInputs: ConversationInputs? get() = conversation
    /**
     * The composer's target, derived by bindConversationState from the resolved thread: a GroupMms
     * when the thread has more than one recipient, a DirectSms with one, and null when the context
     * or the address is missing. Loads, saves and sends compare a captured target with it and drop
     * their result when it differs.
     */
    @JvmField var currentDraftKey: ComposerTarget? = null
    /**
     * The target the typed text belongs to; together with the next two flags it feeds
     * isBodyOwnedBy and composerBodyOwner, so that text bound to one target is not treated by
     * those checks as another's.
     */
    @JvmField var composerBodyTarget: ComposerTarget? = null
    /**
     * Raised when the intent brings shared text before any target is known; the first non-null
     * target that bindConversationState or onRestoreInstanceState sees then adopts the text.
     */
    @JvmField var composerBodyAwaitingFirstTarget = false
    /**
     * Raised when a saved body binding could not be rebuilt or contradicted itself; while it is
     * raised, non-empty text belongs to no target and isDraftDiscardable refuses it.
     */
    @JvmField var composerBodyRestoreInvalid = false
    /**
     * True once the text changed since the last save that went through; a save clears it only when
     * its version, target and text still match on completion, and empty text cleared while dirty
     * keeps its old binding (composerBodyOwner).
     */
    @JvmField var composerDraftDirty = false
    /**
     * Whether the composer has a target at all: bindConversationState sets it to currentDraftKey
     * != null, and updateControls hides or disables the composer without one.
     */
    var composerImageFlag = false
    private var imageSendError: Job? = null
    var attachmentJob: Job? = null
    /**
     * The latest draft save. launchSend and onStop start each new save behind this one with join,
     * and sendMessage hands it to the send so the send waits for it.
     */
    var composerSendJob: Job? = null
    /** The group send's job under the name onStop, the state save, onResume and the draft checks read: [sendJob]. */
    var attachmentLauncher: Job? by this::sendJob
    var draftJob: Job? = null
    /** A picked image's load (ComposerResultHandler): the controls, busy while it runs, are updated as it starts and ends. */
    var audioLauncher: Job? = null
        set(job) {
            field = job
            updateControls()
            // The completion handler refreshes the controls once more, so they unlock when the
            // load ends, whether it finished, failed or was cancelled.
            job?.invokeOnCompletion { updateControls() }
        }
    /**
     * In-flight and blocked flag for group sends: sendMessage raises it through groupSendInFlight,
     * and loadGroupDraft raises it while an operation, a block or an outgoing image owns the
     * thread. updateControls locks the composer and launchSend refuses to save while it is true.
     */
    var isLoading = false
    var loadJob: Job? = null
    var deleteJob: Job? = null
    /**
     * The staged item a send or an image removal has taken over. persistDraft, persistImageDraft,
     * restoreComposerImage and launchSend leave the draft alone while it is set, and the holder
     * clears it in a finally only if it still holds its own item.
     */
    var committedTicket: ConversationItem? = null
    /**
     * The group composer is blocked because an operation or an outgoing image owns the thread;
     * bindConversationState disables input and send while it is set, and loadGroupDraft or
     * onSendResult lifts it.
     */
    var draftSendBlocked = false
    /**
     * Raised when the composer text differs from a group draft whose attachments were, or may have
     * been, dispatched (draftMatchesDispatch not false); send stays off and the
     * attachment-required status shows.
     */
    @JvmField var draftAttachBlocked = false
    /**
     * The direct MMS draft needs an edit before it can go again; completeMmsSend computes it, it
     * is kept across recreation, and it disables send.
     */
    @JvmField var directMmsEditRequired = false
    /**
     * The direct composer is blocked because an MMS operation owns the thread, its ownership
     * failed to load, or a direct MMS was just submitted; updateControls counts it as pending
     * metadata, and bindConversationState reruns startSend to read the ownership again.
     */
    var directMmsOwnershipBlocked = false
    /**
     * The target the image picker was opened for; saved to and restored from the Bundle, and
     * updateControls blocks send while an image is held for a picker target other than the
     * composer's.
     */
    @JvmField var imagePickerTarget: ComposerTarget? = null
    @JvmField var audioPickerTarget: ComposerTarget? = null
    /**
     * The target whose composer image lease was mid-flight when state was saved;
     * restoreInFlightImage resumes it, any adopted lease state (setComposerTargetState) clears it,
     * and while it is set updateControls keeps media and send off.
     */
    var inFlightImageLease: ComposerTarget? = null
    /**
     * The target a composer image is loaded or held for; restored from the Bundle, and
     * loadConversation, restoreComposerImage and releaseComposerImage use it to keep an image on
     * its own target.
     */
    var pendingImageTarget: ComposerTarget? = null
    private var pendingTextTarget: ComposerTarget? = null
    var loadJob2: Job? = null
    /**
     * Draft generation counter. Target changes, onStop saves, queued sends, preserved sends and
     * group saves bump it; a load or save captures it and drops its result once it no longer
     * matches, so an older operation cannot overwrite a newer one.
     */
    @JvmField var draftVersion = 0L
    /** Kept across a configuration change, so a recreated screen finds the leases the one before it holds. */
    val imageLeaseGate: ImageLeaseGate by lazy { lastCustomNonConfigurationInstance as? ImageLeaseGate ?: ImageLeaseGate() }
    /**
     * Holds the outgoing image's draft snapshot and runtime state (trySetActiveKey,
     * acquireComposerImage) and also the image gate key and state (acquireImageSession); leaseGate
     * exposes this same instance.
     */
    val capabilityChecker = ConversationGate().apply { recipientAuthority = ReadinessState.READY }
    /**
     * The active SIM subscriptions, also read as activeSubscriptions; hasErrorCode tests a
     * subscription id against this list, and the SIM chooser lists it.
     */
    var pendingDraftResult: List<ActiveSubscription> = emptyList()
    var attachments: List<*> = emptyList<Any?>()
    var isLocked: Boolean = false
    @JvmField var activeLoadRequest: ConversationItem? = null
    /**
     * The composer image's current lease state; setComposerTargetState sets it together with
     * composerImageLeaseOwner, and renderComposerImage loads the preview from the token it
     * carries.
     */
    @JvmField internal var composerImageLease: StoreAccessor? = null
    /**
     * The outgoing image fence this screen holds, set by trySetActiveKey or acquireImageSession.
     * While it is set, loadConversation and onResume resume the outgoing load (startLoad) instead
     * of loading a draft, composer input stays off, and its token and owner take priority in
     * onSaveInstanceState.
     */
    var pendingRequest: ComposerImageOutgoingFence? = null
    /**
     * Token of the composer image in the private store; together with composerImageLeaseOwner it
     * names the lease. It comes from the intent, the Bundle or a restored lease, and while it is
     * set send stays disabled and saves treat the image as pending.
     */
    @JvmField var composerImageToken: ComposerImageToken? = null
    var composerImageLeaseOwner: LeaseOwnerKey? = null
    /**
     * True once a saved Bundle carried the image fields; the intent's token and owner are then
     * ignored, so a recreated screen does not take the original intent's image a second time.
     */
    var composerImageSaved = false
    /**
     * Raised when saved image state could not be matched to a lease the gate holds; it keeps send
     * and group saves off and shows the restore-invalid status until a removal clears it.
     */
    @JvmField var composerImageRestoreInvalid = false
    private var composerImageRecoveryPending: Boolean = false
    /**
     * A direct thread's picked image (importPickedImage), which a direct MMS carries; the status
     * bar shows its size and pixel dimensions.
     */
    @JvmField var pendingFile: DraftAttachment? = null
    /**
     * The recorded voice memo (stopRecording); startVoiceRecording refuses to start while it is
     * set, so at most one exists.
     */
    @JvmField var audioDraft: DraftAttachment? = null
    /**
     * The running recording, null when none; updateAttachmentViews shows the recording panel from
     * it and updateAttachmentCapacityStatus enables the stop button.
     */
    @JvmField var activeRecorder: RecorderSession? = null
    var recordingJob: Job? = null
    /**
     * Seconds since the recording started, counted by the one-second loop in startVoiceRecording
     * and shown as m:ss.
     */
    var recordingSeconds = 0
    /**
     * Raised by onSaveInstanceState when an image token is saved (the send being cancelled) and
     * lowered by onResume; while it is raised a group composer is not idle in onStop, so no draft
     * is written behind the leaving image.
     */
    private var isFinishing: Boolean = false
    /**
     * The message to scroll to from the intent, matched against SMS provider ids in
     * bindConversationState and cleared after the first bind; while it is set, a state without SMS
     * shows the loading view instead.
     */
    var requestTimestamp: Long? = null
    var hasRequestTimestamp = false
    /**
     * Entry sequence number: enterTarget and target changes bump it; a group draft load carries it
     * in its PendingTarget and a direct pending entry compares it, so only the newest entry's work
     * goes on.
     */
    var lastSeenTimestamp = 0L
    /**
     * Raised around programmatic text changes so that the text watcher does not count them as user
     * edits.
     */
    @JvmField var suppressTextWatcher = false
    /**
     * True from a recreation until onRestoreInstanceState has bound the restored body; while true,
     * bindConversationState neither rebinds the body nor starts loads, which would race the
     * restore.
     */
    @JvmField var hasSavedState = false
    /**
     * The SIM the next send uses; it starts from the intent and updateSubscriptionId recomputes it
     * from the thread's stored choice and its messages.
     */
    var subscriptionId: Int? = null
    /**
     * A direct send is in flight (directSendInFlight): sendMessage raises it, and onStop and
     * onSaveInstanceState treat a direct composer as not idle while it is true.
     */
    var attachmentsLocked = false
    /**
     * All three launchers are registered at construction, because the Activity Result API requires
     * registration before the activity is started; each result goes to a ComposerResultHandler.
     */
    @JvmField val audioPicker = registerForActivityResult(ActivityResultContracts.GetContent(), ComposerResultHandler(this, 1)::onActivityResult)
    @JvmField val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ComposerResultHandler(this, 2)::onActivityResult)
    @JvmField val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent(), ComposerResultHandler(this, 0)::onActivityResult)
    var draftLoadJob: Job? = null
    private var imageSendJob: Job? = null
    private var attachmentLeaseStore: LeaseReleaser? = null
    /** The group send's in-flight flag: sendMessage raises it, conversationLoadCoroutine settles it as [isLoading]. */
    var groupSendInFlight by this::isLoading
    var timelineReady = false
    var composerRestored = false
    var draftSaveQueued = false
    /**
     * Raised by finalizeReservedMms while reserved MMS operations remain; sendMessage refuses a
     * direct send with the deferred status until it is lowered.
     */
    var reservedMmsDeferred = false
    var draftSendActive = false
    /**
     * runSendDraft lowers draftSendActive only when its token still equals this value, so only the
     * latest attempt releases the controls.
     */
    var draftSendToken = 0L
    /** The direct send's in-flight flag: the one sendMessageCoroutine2 lowers as attachmentsLocked. */
    var directSendInFlight by this::attachmentsLocked
    var pruneReport: PruneReport? = null
    /** The busy flag setRefreshing raises while a send or load runs, under the name updateControls reads: [isLocked]. */
    var controlsBusy by this::isLocked
    var attachmentState: AttachmentState? = null
    lateinit var conversationListHolder: ConversationListHolder
    /**
     * Raised when a send-result reconciliation reports the image lease missing.
     */
    var imageLeaseMissing = false
    internal lateinit var leaseReleaser: LeaseReleaser
    var activeTarget: ConversationRef? = null
    /**
     * The target setComposerText last wrote text for.
     */
    var composerTarget: ConversationRef? = null
    var textEdited = false
    var draftPersisted = false
    var attachmentChanged = false
    /**
     * The subscription persistSubscription last stored for this thread.
     */
    var selectedSubscriptionId: Int? = null
    var draftSaveJob: Job? = null
    var draftClearJob: Job? = null
    var sendJob: Job? = null
    var imageJob: Job? = null
    var timelineJob: Job? = null
    var imageLeaseTarget: ConversationRef? = null
    var refreshJob: Job? = null
    /**
     * Composer generation a direct send captures; isSameRequest requires it unchanged before a
     * failed send saves its text back as a draft.
     */
    var composerGeneration = 0L
    val sendCoordinator = SendCoordinator(this)
    /**
     * Raised after a direct MMS is submitted: the next bind of the same target reruns startSend to
     * read the ownership again, which releases the composer once the operation is done.
     */
    var sendInterrupted = false
    var sendQueued = false
    /**
     * Raised while a direct pending entry is loading (enterTarget); it blocks direct sends and
     * saves as an ownership block does.
     */
    var deferSend = false
    var subscriptionHolder: SubscriptionHolder? = null
    /**
     * The direct image import in progress; importPickedImage drops its result once another import
     * has replaced it, and onSendResult clears it when its target's outgoing image is released.
     */
    var pendingImport: AttachmentImport? = null
    /**
     * The lease queueLeaseTarget holds aside for a queued recovery, without applying it to the
     * composer.
     */
    internal var activeLease: StoreAccessor? = null
    /**
     * The outgoing image record that release results are matched against; onSendResult acts only
     * when its target is the result's target.
     */
    var pendingOutgoing: PendingOutgoing? = null
    var imageSelection: ComposerImageSelection? = null
    /**
     * Marks the shown status as an error; an outgoing release that goes through lowers it again.
     */
    var statusIsError = false
    var composerState: ComposerState? = null
    var scrollToLatest = false
    /**
     * The draft load startSend launched; a new start or a target change cancels it.
     */
    var sendStartJob: Job? = null
    var typingJob: Job? = null
    var simSyncJob: Job? = null
    var pendingSendTarget: ConversationRef? = null
    /** The outgoing image authority lives on the same gate the composer image work uses. */
    val leaseGate: ConversationGate get() = capabilityChecker
    var audioPermissionRequested = false
    var repository: ConversationRepository? = null
    var conversationStateError = false
    var partList: PartList? = null
    var duplicateDraftView = false
    /** The composer's staged item under the name the split files gave it: the same field as [activeLoadRequest]. */
    var composerItem: ConversationItem? get() = activeLoadRequest; set(value) { activeLoadRequest = value }
    var messagingHelper: MessagingHelper? = null
    internal var imageStore: StoreAccessor? = null
    lateinit var messageHandler: MessageHandler
    /** Cancels the thread's message notification once it is marked read (NotificationCancelJob). */
    val notificationCoordinator: MessageHandler by lazy { MessageHandler(applicationContext) }
    var smsHelper: SmsHelper? = null
    var callback: MessageHandler? = null
    var imageLeaseFailed = false
    var subscriptionReader: SubscriptionReader? = null
    var draftPersistJob: Job? = null
    var fallbackTarget: ComposerTarget? = null
    /**
     * Revision of the composer text for direct sends: isTextCurrent requires a send's captured
     * revision to equal it, and sendMessageAsync bumps it when it clears the sent text, so older
     * sends stop matching.
     */
    var composerDraftRevision = 0L
    val activeSubscriptions: List<ActiveSubscription> get() = pendingDraftResult
    /**
     * SMS messages of the last bound state; updateSubscriptionId searches them for a valid SIM and
     * resendMessage checks that a message is listed exactly once.
     */
    var messageRecords: List<Message> = emptyList()
    var composerImageOutgoing = false
    var composerBodyTargetSet = false
    lateinit var conversationState: ConversationRepository
    lateinit var groupMmsComposerImageLeaseCoordinator: GroupMmsComposerImageLeaseCoordinator
    /**
     * Owner and target of the image a restore attached, plus whether restoring halted because the
     * lease was in use; a set owner or a halt makes later restores return at once.
     */
    var composerImageOwner: LeaseOwnerKey? = null
    var composerImageRestoreHalted = false
    var composerImageTarget: ConversationRef? = null
    private var draftDescription: ErrorRecord? = null
    private var pendingStatus: Int? = null
    private var loadMore: Boolean = false
    private var isRefreshing: Boolean = false
    private var pendingAction: Any? = null
    lateinit var groupMmsComposerImageOutgoingCoordinator: GroupMmsComposerImageOutgoingCoordinator
    private var activeSmsJob: Job? = null
    private var draftRestoreJob: Job? = null
    private var suppressComposerDraftSave = false
    /**
     * Raised when onCreate re-took a saved outgoing fence through trySetActiveKey.
     */
    var outgoingImageFenceHeld = false
    var outgoingImageFenceRestored = false
    var lastRefreshTime = 0L
    var refreshPending = false
    val composerImageLeaseGate: ImageLeaseGate get() = imageLeaseGate
  val timelineController: ConversationRepository get() = conversationState
  private var recordJob: Job? = null
  private var drawerSynchronizationJob: Job? = null
  private var statusJob: Job? = null
    var leaseSession: LeaseSession? = null
    /**
     * The lease recovery queued by queueLeaseTarget; only one target's lease can be queued at a
     * time, and adoptGroupMmsImageLease clears it.
     */
    var queuedLease: QueuedLease? = null
    /**
     * Private image id and target of the reservation adoptGroupMmsImageLease last bound to the
     * gate.
     */
    var reservedImageLeaseId: ImageLeaseId? = null
    var currentTarget: ComposerTarget? = null
    var draftTask: TaskHandle? = null
    var augmentTask: TaskHandle? = null
    var attachmentTask: TaskHandle? = null
    var leaseTarget: ComposerTarget? = null
    var reservedImageTarget: ComposerTarget? = null
    var attachmentsHydrated: Boolean = false
    var finishRequested: Boolean = false
    var messageStore: MessageStore? = null
    /**
     * A pending captured image; while it is set, send and attach are off and only the capture send
     * and discard buttons work.
     */
    var imageCapture: ImageCapture? = null
    var pendingSendMessage: Boolean = false
    var pendingLaunchOnStart: Boolean = false
    /**
     * The running resend of a failed message; while it is set, resendMessage refuses another and
     * updateControls locks the composer.
     */
    var resendJob: Job? = null
    /** The image load that updateControls, launchSend and finishIfIdle wait for: [audioLauncher]. */
    var captureJob: Job? by this::audioLauncher
    var lastTarget: ConversationKey? = null
    /**
     * The exit finishIfIdle launched; a second call while it runs returns at once.
     */
    var finishJob: Job? = null
    var messages: List<MessageItem> = emptyList()

    companion object {
        // Runs one direct MMS ownership and draft load for a send attempt (completeMmsSend), then,
        // if no newer attempt replaced this one, lowers draftSendActive and refreshes the
        // controls. The token check keeps a slow older attempt that finishes late from releasing a
        // newer attempt's busy state.
        @JvmStatic
        suspend fun runSendDraft(
            activity: ConversationActivity,
            target: DirectSms,
            retry: Boolean,
            generation: Long,
            token: Long
        ) {
            try {
                activity.completeMmsSend(target, retry, generation)
            } finally {
                // Only the latest attempt may release the controls.
                if (activity.draftSendToken == token) {
                    activity.draftSendActive = false
                    activity.updateControls()
                }
            }
        }

        // Readies a direct send's draft. A saved draft is reused only when it belongs to threadId,
        // holds exactly text and its stored recipients validate to the same set as the target's;
        // any mismatch answers the reopen-composer status, and without a saved draft one is
        // written. The group workflow then stages a draft for the same recipients, and only a
        // completed staging without failure answers Ready2 with the draft.
        @JvmStatic
        suspend fun checkDraftBeforeSend(
            activity: ConversationActivity,
            threadId: Long,
            target: DirectSms,
            text: String
        ): DraftState2 {
            // A repository failure ends the check with the load-failed status; success carries the
            // stored draft, or null when the thread has none.
            val existing = when (val loaded = activity.draftRepository.loadDraft(threadId)) {
                is RepositoryFailure -> return FailedState(R.string.error_send_draft_load_failed)
                is RepositorySuccess -> loaded.value as Draft?
            }
            val draft: Draft
            if (existing != null) {
                val storedRecipients = existing.address
                var stillCurrent = false
                // Example: a stored draft of "hi" checked against the text "hi!" skips recipient
                // validation, stays not current, and the caller is told to reopen the composer.
                if (existing.threadId == threadId && existing.body == text && storedRecipients != null) {
                    // Both recipient sets go through the same validation and are compared as the
                    // validator returns them; either one failing validation counts as a mismatch.
                    val stored = RecipientValidation.validate(
                        ThreadRecipients(existing.threadId, RecipientCodec.decode(storedRecipients))
                    )
                    val current = RecipientValidation.validate(GroupTargets.recipientsOf(target, threadId))
                    stillCurrent = stored is ValidRecipients && current is ValidRecipients &&
                        stored.recipients == current.recipients
                }
                if (!stillCurrent) {
                    return FailedState(R.string.status_reopen_conversation_composer)
                }
                draft = existing
            } else {
                // No saved draft: one is written with the target's address and the text, and a
                // failed write answers the save-failed status.
                draft = when (val saved = activity.draftRepository.saveDraft(threadId, target.address, text)) {
                    is RepositoryFailure -> return FailedState(R.string.error_send_draft_save_failed)
                    is RepositorySuccess -> saved.value as Draft
                }
            }
            // The staging carries an empty body, the current time and no parts; its outcome only
            // decides between Ready2 and Idle.
            val outcome = activity.groupMmsComposerWorkflow.stageDraft(
                GroupTargets.recipientsOf(target, threadId),
                "",
                System.currentTimeMillis(),
                emptyList()
            )
            return when (outcome) {
                is ComposeRejected -> Idle
                is ComposeCompleted -> if (outcome.failure == null) Ready2(draft) else Idle
            }
        }

        // Reconciles the group reservations of the direct target's thread and answers the status
        // line to show, or null when nothing is reserved. A staged reservation, or each reserved
        // operation, has its token handed to MmsRecoveryScheduler and reserved MMS is marked
        // deferred, which blocks direct sends; an owned or removed reservation is reported as
        // pending. Only an empty reservation list lowers the flag.
        @JvmStatic
        suspend fun finalizeReservedMms(
            activity: ConversationActivity,
            threadId: Long,
            target: DirectSms
        ): Int? {
            when (val outcome = activity.groupMmsComposerWorkflow.reconcileReservations(
                GroupTargets.recipientsOf(target, threadId)
            )) {
                is core.Staged -> {
                    val workflow = activity.groupMmsComposerWorkflow
                    val token = outcome.reservation.token
                    try {
                        // A host that is not an ActivityHost throws ClassCastException, which the
                        // outer catch swallows; a scheduling failure is logged, and in both cases
                        // the deferral still stands.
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
                    return R.string.status_reserved_mms_deferred
                }

                is core.ReservationOwned, is ReservationRemoved -> {
                    activity.reservedMmsDeferred = true
                    return R.string.status_reserved_mms_pending
                }

                is core.ReservedOperations -> {
                    // An empty list means nothing is reserved: direct sends are allowed again and
                    // no status is shown.
                    if (outcome.reservations.isEmpty()) {
                        activity.reservedMmsDeferred = false
                        return null
                    }
                    // Each reservation is scheduled inside its own try, so one failure does not
                    // stop the rest.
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
                    return R.string.status_reserved_mms_deferred
                }
            }
        }
        const val TAG = "ConversationActivity"
    }

    /**
     * Looks up the composer image lease for the saved owner and the given token and, when it still
     * belongs to this conversation, makes it the composer's image. A page result or a missing or
     * corrupt blob state each give an accessor; another outcome, a token mismatch or, when
     * expectedGroupMms is given, an owner key or binding differing from the validated group lease
     * answers null and changes nothing.
     */
    internal suspend fun resolveStagedImage(
        token: ComposerImageToken,
        expectedGroupMms: ComposerTarget?,
    ): StoreAccessor? {
        val ownerKey = this.composerImageLeaseOwner ?: return null
        val resolved = when (
            val result = this.composerImageLeaseStore.lookupLeaseFor(ownerKey, token)
        ) {
            is PageResult -> result.value as StoreAccessor
            is BlobMissingState -> result.state
            is BlobCorruptState -> result.state
            else -> return null
        }
        // The store can answer a lease of the same owner with another token; only the requested
        // token is accepted.
        if (resolved.store.token != token) return null
        if (expectedGroupMms != null) {
            val inputs = this.conversationInputs ?: return null
            val target = validateRecipients(
                buildLeaseKey(inputs.threadId, expectedGroupMms),
            ) as? ReadyLeaseState ?: return null
            val expected = target.value
            // A released outgoing lease is keyed by the owner it came from, not by the owner its
            // store record now carries.
            val providerKey = resolved.let { staged ->
                when (staged) {
                    is OutgoingReleased -> staged.sourceOwnerKey
                    else -> staged.store.ownerKey
                }
            }
            if (
                providerKey != expected.ownerKey ||
                resolved.store.targetBinding != expected.binding
            ) return null
        }
        // Adopting the accessor also sets the lease owner and clears inFlightImageLease
        // (setComposerTargetState).
        setComposerTargetState(resolved)
        return resolved
    }

    /**
     * Whether a draft outcome concerns this screen's thread: an unavailable draft counts only for
     * a promotion-state conflict, a dispatched outcome only when its retry failure's promotion
     * source expects the current thread id, and anything else never. A missing retry failure
     * yields null, which equals the thread id only when no conversation is loaded.
     */
    internal fun matchesCurrentThread(outcome: DraftOutcome): Boolean {
        return when (outcome) {
            is DraftUnavailableFailure -> {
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
    internal suspend fun releaseLeaseIfMissing(
        fence: ThreadPair,
        target: ComposerTarget,
    ): Boolean {
        // Validates the thread's group recipients into the lease key the image should carry; an
        // invalid group, no loaded conversation or no authority for the fence answers false and
        // leaves the fence untouched.
        val inputs = this.conversationInputs ?: return false
        val validatedTarget = validateRecipients(
            buildLeaseKey(inputs.threadId, target),
        ) as? ReadyLeaseState ?: return false
        val expectedKey = validatedTarget.value
        // A full Lease authority is looked up by its exact owner and token; a bare marker looks up
        // whatever lease the expected owner holds.
        val authority = this.imageLeaseGate.authorityFor(fence) ?: return false
        val storeResult = when (authority) {
            is Lease -> this.composerImageLeaseStore.lookupLeaseFor(authority.ownerKey, authority.token)
            else -> this.composerImageLeaseStore.lookupLease(expectedKey.ownerKey)
        }
        // The lookup suspended, so the fence may have been replaced meanwhile; a stale fence gives
        // up without recording anything.
        if (!this.imageLeaseGate.isCurrent(fence)) return false
        // No lease is stored: the gate decides on a missing blob. Only a LeaseRejected decision
        // lets the release be recorded as lease-missing and the composer state cleared; any other
        // decision abandons the ticket and answers false.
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
            tryClearState()
            return true
        }
        // Only a fully resolved page result may mark a committed blob as healthy.
        val canDeletePrivateFile = storeResult is PageResult
        val ref = when (storeResult) {
            is PageResult ->
                (storeResult.value as StoreAccessor)
            is BlobMissingState ->
                storeResult.state
            is BlobCorruptState ->
                storeResult.state
            else -> {
                releaseTicket(fence)
                return false
            }
        }
        // The key rebuilt from the stored lease must match the validated owner and binding and
        // bind to the fence, or the ticket is abandoned; this stops a fence from releasing another
        // conversation's image.
        val target = toLeaseKey(target, ref)
        if (
            target.ownerKey != expectedKey.ownerKey ||
            ref.store.targetBinding != expectedKey.binding ||
            !this.imageLeaseGate.bindLease(fence, target)
        ) {
            releaseTicket(fence)
            return false
        }
        // Example: a committed blob read through a page result is weighed as
        // HEALTHY_BLOB_COMMITTED, while the same blob reached through a missing or corrupt state
        // is weighed as PRIVATE_ONLY.
        val releaseFence = this.imageLeaseGate.decideRelease(
            fence,
            toLeaseSource(ref, canDeletePrivateFile),
            ValueHolder,
            this.currentDraftKey as? GroupMms,
        )
        // PreserveAuthority keeps the image with its draft and records a retained release; any
        // decision other than a blob-only release abandons the ticket.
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
        // Only a blob-only release removes the private blob, and the composer's image state is
        // cleared once the gate has recorded it.
        val committed = commitOutgoing(ref, fence)
        if (committed) {
            tryClearState()
        }
        return committed
    }

    /**
     * Maps a stored lease state to the blob presence the gate bases its release decision on. A
     * committed blob counts as healthy only when the caller read it through a full page result;
     * provider-linked state without a provider uri and a removal confirmed by callback identity
     * hold only a private copy; every outgoing state counts as outgoing.
     */
    internal fun toLeaseSource(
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
            if (ref.proof == CallbackIdentity) {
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

    /**
     * The gate's authority for an outgoing fence: its target, source owner and token. Equality of
     * these snapshots is how onSendResult and trySetActiveKey tell one outgoing image from
     * another.
     */
    internal fun toDraftSnapshot(fence: ComposerImageOutgoingFence): Authority =
        Authority(
            fence.target,
            fence.sourceOwnerKey,
            fence.imageToken,
        )

    /**
     * The send request for target with the composer input's current text (empty when the input
     * holds none), stamped now.
     */
    internal fun buildTargetFromInput(
        target: ComposerTarget,
    ): SendRequest = createSendRequest(
        target,
        binding.composerInput.text?.toString().orEmpty(),
    )

    /**
     * The gate key of a lease held for target. A released outgoing lease is keyed by its source
     * owner and any other state by its store owner, so the key stays the same as the lease moves
     * from transferring to released.
     */
    internal fun toLeaseKey(
        target: ComposerTarget,
        ref: StoreAccessor,
    ): Lease = Lease(
        target,
        when (ref) {
            is OutgoingReleased -> ref.sourceOwnerKey
            else -> ref.store.ownerKey
        },
        ref.store.token,
    )

    /**
     * Writes target under four caller-given keys: a type tag ("direct" or "group"), then either
     * the address or the thread id and recipient list. A null target only removes the type key,
     * which restoreTarget reads as no target.
     */
    private fun saveTarget(
        outState: Bundle,
        target: ComposerTarget?,
        keep: String,
        bundle: String,
        outgoingTransferred: String,
        name: String,
    ) {
        when (target) {
            null -> outState.remove(keep)
            is DirectSms -> {
                outState.putString(keep, "direct")
                outState.putString(bundle, target.address)
            }
            is GroupMms -> {
                outState.putString(keep, "group")
                outState.putLong(outgoingTransferred, target.threadId)
                outState.putStringArrayList(name, ArrayList(target.recipients))
            }
        }
    }

    /**
     * Reads back what saveTarget wrote. A group needs a positive thread id and a non-empty
     * recipient list, a direct target a non-blank address; anything else, including a missing or
     * unknown type tag, answers null. Example: type "group" with thread id 0 answers null, and
     * callers that saw a type tag then mark their restore invalid.
     */
    private fun restoreTarget(
        savedInstanceState: Bundle,
        source: String,
        pdu: String,
        threadIdKey: String,
        string: String,
    ): ComposerTarget? {
        when (savedInstanceState.getString(source)) {
            "group" -> {
                val threadId = savedInstanceState.getLong(threadIdKey, -1L)
                val addresses = savedInstanceState.getStringArrayList(string)
                if (threadId > 0L && addresses != null && addresses.isNotEmpty()) {
                    return GroupMms(threadId, addresses.toList())
                }
            }
            "direct" -> {
                val address = savedInstanceState.getString(pdu)
                    ?.takeIf { !it.isBlank() }
                if (address != null) {
                    return DirectSms(address = address)
                }
            }
        }
        return null
    }

    /**
     * Empties the composer after a send went out, but only while the text is still the sent text
     * at the revision passed second (isTextCurrent) and the staged item matches the sent image: no
     * staged item needs no image, an image spec needs the same attachment, and any other staged
     * item keeps the composer. On a match the body is rebound to the current target, clean and
     * unlocked.
     */
    internal fun clearDraftIfMatches(
        text: String,
        threadId: Long,
        image: DraftAttachment?,
    ): Boolean {
        if (!isTextCurrent(text, threadId)) return false
        val request = this.activeLoadRequest
        val matches = when (request) {
            null -> image == null
            is StagedActiveLoad -> false
            is ImageAttachmentSpec -> request.imageAttachment == image
            else -> false
        }
        if (!matches) return false
        // The clear is programmatic, so the watcher is muted around it and the tracking flags are
        // reset by hand below.
        this.suppressTextWatcher = true
        try {
            this.binding.composerInput.text?.clear()
        } finally {
            this.suppressTextWatcher = false
        }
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

    /**
     * Chooses the body a send of target carries. A private or committed image sends the given
     * text; a provider adoption in progress keeps its stored body unless the composer still shows
     * this text for this target; a pending provider image prefers its stored body. Otherwise the
     * text is used while the composer owns it, else the group thread's editable draft text (empty
     * without a draft); null means no body can be vouched for.
     */
    internal suspend fun resolveComposerBody(
        target: ComposerTarget,
        image: StoreAccessor?,
        text: String,
    ): String? {
        when (image) {
            is LeaseHandle -> return text
            is BlobCommitted -> return text
            is ProviderAdopting -> {
                if (currentDraftKey != target || !matchesComposerText(target, text)) {
                    return image.body.reference
                }
                return text
            }
            is ProviderPending -> return image.body?.reference ?: text
            else -> Unit
        }
        if (currentDraftKey == target && matchesComposerText(target, text)) {
            return text
        }
        // Falling back to the stored draft suspends on the workflow; a thread state that is not an
        // editable draft answers null.
        val loadedConversation = conversation ?: return null
        val state = groupMmsComposerWorkflow.fetchThreadState(
            threadRecipientsFor(loadedConversation.threadId, target),
        )
        if (state is EditableDraft) {
            return state.draft?.text ?: ""
        }
        return null
    }

    /**
     * Applies a direct send's processing outcome. An accepted send that no longer matches the
     * screen (isSendStillValid) only refreshes; otherwise the send action decides between blocking
     * on a direct MMS that owns the composer, clearing a preserved SMS, rendering the MMS and
     * reloading ownership, and asking for a new attachment. Rejected and failed outcomes show
     * their status and hand the text to queueMessage, which saves it back as a draft if the
     * composer still shows it.
     */
    internal fun applySendResult(
        result: SmsProcessOutcome,
        recipient: DirectSms,
        text: String,
        requestId: Long,
        method: SendAction,
    ) {
        when (result) {
            is Accepted -> {
                val threadId = conversation?.threadId
                if (threadId == null || !isSendStillValid(threadId, recipient, text, requestId)) {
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
                        // A pending draft save would write the sent text back, so it is cancelled
                        // and draftVersion bumped, which makes a save already past its checks drop
                        // its result.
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
                        // The composer is cleared as a submitted MMS, then the ownership is
                        // reloaded with restore on so the direct MMS's state is read again.
                        sendMessageAsync(recipient, text, requestId)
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
                showSendError(result.reason)
                queueMessage(recipient, text, requestId)
            }

            is PersistenceFailed -> {
                // A security failure gets its own message; any other persistence failure shows the
                // generic refresh failure.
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

    /**
     * Applies a dispatch decision for a direct send. Sending as SMS, a dropped or failed shadow
     * cleanup, or a retained operation that holds an exact draft mark the composer failed. A
     * queued operation whose cleanup was delivered, skipped or pending goes on as a submitted MMS
     * (sendMessageAsync). A retained operation without an exact draft maps its failure to a
     * message, shows it and queues the text as a draft.
     */
    internal fun applyDispatchOutcome(
        recipient: DirectSms,
        text: String,
        requestId: Long,
        decision: FailureResult2,
    ) {
        when (decision) {
            is SendAsSms -> markFailed()

            is QueuedOperation -> when (decision.shadowCleanup) {
                Delivered, CleanupSkipped, Pending -> sendMessageAsync(recipient, text, requestId)
                Dropped, is CleanupFailed -> markFailed()
            }

            is RetainedOperation -> {
                if (decision.exactDraft != null) {
                    markFailed()
                } else {
                    // Routing failures map through OutgoingTextSms for an unavailable carrier
                    // policy and rejected messages; an invalid destination, missing recipients, an
                    // editable draft state and a promotion conflict each have their own string.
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

    /**
     * The draft-only counterpart of applySendResult, with no send to queue: an acceptance hides
     * the status and refreshes, a failure only shows its status, and a dispatch failure also
     * refreshes.
     */
    internal fun applyDraftResult(result: SmsProcessOutcome) {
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
     * Whether an image needs no recovery: a private lease, a committed blob, a provider image with
     * no source, or a removal confirmed by callback identity.
     */
    private fun isSettledLease(image: StoreAccessor?): Boolean =
        image is LeaseHandle ||
            image is BlobCommitted ||
            image is ProviderPending && image.source == null ||
            image is RemovalConfirmed && image.proof == RemovalChecked

    /**
     * Loads a group target's thread state and applies it, dropping the result if the composer
     * changed target or the gate's expected target moved on during the fetch. An editable draft
     * may fill the composer and starts a save when the text differs; an operation or a block locks
     * the composer; a failed load shows a status.
     */
    internal suspend fun loadGroupDraft(
        thread: ComposerTarget,
        forceApply: Boolean,
        loadGeneration: Long,
        targetGeneration: PendingTarget,
    ) {
        val loadedConversation = conversation ?: return
        val scheme = groupMmsComposerWorkflow.fetchThreadState(
            threadRecipientsFor(loadedConversation.threadId, thread),
        )
        // targetGeneration is the PendingTarget startSend registered; a later startSend replaces
        // it, so this check drops a superseded load.
        if (currentDraftKey != thread || !imageLeaseGate.matchesTarget(targetGeneration)) return
        when (scheme) {
            is EditableDraft -> {
                val parts = composerImageLease
                // An outgoing request or an outgoing lease owns the image: the composer is locked,
                // its image slot emptied and the draft left alone until the send settles.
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
                // A lock raised by an earlier block is lowered once no group send runs; whether
                // the block held back an attachment decides between the attachment-required status
                // and a cleared line.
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
                // With no image held or loading, the draft's image goes through
                // adoptGroupMmsImageLease; that call suspends, hence the second staleness check
                // after it.
                if (shouldSyncComposerImage(thread)) {
                    adoptGroupMmsImageLease(thread, null)
                }
                if (currentDraftKey != thread || !imageLeaseGate.matchesTarget(targetGeneration)) {
                    return
                }
                // The loaded draft only fills an untouched, empty composer of the current load.
                if (forceApply && loadGeneration == draftVersion &&
                    binding.messageInput.text.isNullOrEmpty() && !composerDraftDirty && draft != null
                ) {
                    setComposerText(thread, draft.text)
                }
                // Attachment block: text that is empty or equal to the draft lifts it, while
                // different text is blocked when any draft attachment matches or may match a
                // dispatch (draftMatchesDispatch not false). Example: a draft "hi" with a
                // dispatched image and the composer showing "hi there" is blocked.
                val currentText = binding.messageInput.text?.toString() ?: ""
                val loadedText = draft?.text
                var attachBlocked = draftAttachBlocked
                val sendable = scheme.attachments.map { entry -> draftMatchesDispatch(thread, entry) }
                if (currentText.isEmpty() || currentText == loadedText) {
                    attachBlocked = false
                } else if (sendable.any { it != false }) {
                    attachBlocked = true
                }
                draftAttachBlocked = attachBlocked
                // Without a running lock the busy state is dropped; an attachment block also
                // unlocks the composer but keeps the attachment-required status on screen.
                if (!isLoading) {
                    setRefreshing(false)
                }
                if (draftAttachBlocked) {
                    setRefreshing(false)
                    showStatus(R.string.status_attachment_required)
                }
                // Unblocked non-empty text is saved, unless it equals the draft and the draft
                // already holds the staged attachment; launchSend gets a fresh version, so earlier
                // saves are superseded.
                if (!draftAttachBlocked && currentText.isNotEmpty()) {
                    if (currentText == draft?.text) {
                        val hasExistingAttachment = when (val req = activeLoadRequest) {
                            null -> draft?.parts.isNullOrEmpty()
                            // A staged image is in the draft once a save of it and this text went
                            // through (composerDraftDirty cleared); saving again would only rewrite it.
                            is CallbackFailureEntry -> !composerDraftDirty
                            is ImageAttachmentSpec -> draft?.parts?.firstOrNull() == req.imageAttachment
                            else -> false
                        }
                        if (hasExistingAttachment) return
                    }
                    draftVersion++
                    launchSend(currentText, draftVersion)
                }
            }
            is OperationOwned -> {
                // A leftover in-flight marker is dropped when the gate still holds only that
                // marker and no image was restored, so it no longer keeps the controls off.
                if (inFlightImageLease == thread && composerImageToken == null && composerImageLease == null &&
                    imageLeaseGate.hasMarker(Marker(thread))
                ) {
                    inFlightImageLease = null
                }
                isLoading = true
                draftSendBlocked = true
                // restoreComposerImage(thread) resumes an outgoing image for the thread when one
                // is pending.
                restoreComposerImage(thread)
                val blockedUntil = scheme.operation
                val text = binding.messageInput.text?.toString().orEmpty()
                // Non-empty text is blocked unless the operation's dispatch is known not to match
                // it.
                draftAttachBlocked = if (text.isEmpty()) {
                    false
                } else {
                    val hasBlockingAttachment = draftMatchesDispatch(thread, blockedUntil)
                    text.isNotEmpty() && hasBlockingAttachment != false
                }
                setRefreshing(true)
                showStatus(R.string.status_attachment_send_in_progress)
            }
            is BlockedState -> {
                // A block locks the composer; any typed text is held as needing a fresh
                // attachment.
                isLoading = true
                draftSendBlocked = true
                draftAttachBlocked = !binding.messageInput.text?.toString().isNullOrEmpty()
                setRefreshing(true)
                showStatus(R.string.status_group_sending)
            }
            is DraftFailure -> {
                Log.e("ConversationActivity", "Group MMS draft load failed: ${scheme.reason}")
                if (currentDraftKey == thread) {
                    showStatus(R.string.status_message_sms_draft_load_failed)
                }
            }
        }
    }

    /**
     * Stores the chosen SIM for this thread under "thread_<id>" (thread 42 gives "thread_42"),
     * which updateSubscriptionId prefers over every other source. Without loaded inputs nothing is
     * stored; a non-positive thread id or an invalid subscription id throws
     * IllegalArgumentException from require, and apply writes to disk asynchronously.
     */
    fun persistSubscription(subscription: ActiveSubscription) {
        val inputs = conversationInputs
        if (inputs != null) {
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

    /**
     * Starts a send of text to target on subscriptionId, but only when target is the composer's,
     * the input still shows exactly text and that text is bound to target (isDraftDiscardable);
     * otherwise the reopen status is shown. A running send or image job, deferred reserved MMS
     * (direct) or a group send in flight (group) makes the call do nothing or say why, and a
     * subscription that is not active shows the no-SIM status.
     */
    fun sendMessage(target: ConversationRef, text: String, subscriptionId: Int) {
        if (currentDraftKey == target) {
            val currentText = binding.composerInput.text?.toString()
            if ((currentText ?: "") == text && isDraftDiscardable(target, text)) {
                when (target) {
                    is DirectSms -> {
                        // A direct send starts only with no send or image job running and no
                        // deferred reserved MMS.
                        if (sendJob == null && imageJob == null && !reservedMmsDeferred) {
                            if (!hasErrorCode(subscriptionId)) {
                                showStatus(R.string.sim_none_active)
                                return
                            }
                            val inputs = conversationInputs
                            if (inputs != null) {
                                // The pending save and clear are handed to the send, which joins
                                // them before reading the draft; the fields are emptied so later
                                // saves do not wait on those jobs again.
                                val generation = composerGeneration
                                val previousSave = composerSendJob
                                val previousClear = draftClearJob
                                composerSendJob = null
                                draftClearJob = null
                                directSendInFlight = true
                                setRefreshing(true)
                                // Holds the job back until sendJob has been assigned.
                                val started = CompletableDeferred<Unit>()
                                sendJob = lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
                                    started.await()
                                    previousSave?.join()
                                    previousClear?.join()
                                    // The captured thread id and composer generation travel with
                                    // the send, so its result can be checked against the screen
                                    // when it arrives.
                                    sendMessageCoroutine2(subscriptionId, inputs.threadId, generation, this@ConversationActivity, target, text, started, previousSave, previousClear)
                                }
                                started.complete(Unit)
                                return
                            }
                            showStatus(R.string.composer_context_unavailable)
                            return
                        }
                        // Deferred reserved MMS blocks direct sends until finalizeReservedMms
                        // finds no reservations left.
                        if (reservedMmsDeferred) {
                            showStatus(R.string.status_reserved_mms_deferred)
                            return
                        }
                    }

                    is GroupMms -> {
                        // groupSendInFlight is isLoading, so a group thread held by an operation
                        // or a block refuses the send too.
                        if (sendJob == null && imageJob == null && !groupSendInFlight) {
                            if (!hasErrorCode(subscriptionId)) {
                                showStatus(R.string.sim_none_active)
                                return
                            }
                            val previousSave = composerSendJob
                            val previousClear = draftClearJob
                            composerSendJob = null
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
        showStatus(R.string.status_reopen_conversation_composer)
    }

    /**
     * Writes text into the composer for target with the watcher muted and the cursor at the end,
     * and resets the edit-tracking flags; the body binding fields are left untouched.
     */
    fun setComposerText(target: ConversationRef, text: String) {
        composerTarget = target
        textEdited = false
        draftPersisted = false
        attachmentChanged = false
        suppressTextWatcher = true
        try {
            binding.composerInput.setText(text)
            binding.composerInput.setSelection(text.length)
        } finally {
            suppressTextWatcher = false
        }
    }

    // region I (session 4)
    /** Whether the running [startSend] job restores the saved draft into an untouched composer. */
    private var sendStartRestoring = false
    // endregion

    fun handleSendResult(target: ConversationRef, result: ImageReconciliation) {
        // Applies an image lease reconciliation for target. A retained lease, or a private lease
        // still awaiting its intent, keeps its token and shows the pending status; a committed
        // blob or a blob result becomes the ready attachment with no token left; a removal empties
        // the image and unlocks the composer; a failure is logged and, for a missing lease,
        // flagged.
        when (result) {
            is LeaseRetained -> {
                setComposerTargetState(result.imageState)
                composerImageToken = result.imageState.reservation.token
                imageLeaseTarget = target
                showStatus(R.string.status_image_lease_pending)
            }

            is AwaitingIntent -> {
                setComposerTargetState(result.state)
                val imageState = result.state
                if (imageState is BlobCommitted) {
                    composerImageToken = null
                    imageLeaseTarget = null
                    attachmentState = ReadyAttachment(target, imageState.descriptor)
                    attachmentChanged = true
                    hideSpinner()
                    return
                }
                if (imageState is LeaseHandle) {
                    composerImageToken = imageState.reservation.token
                    imageLeaseTarget = target
                    showStatus(R.string.status_image_lease_pending)
                    return
                }
                showStatus(R.string.status_image_lease_pending)
            }

            is AwaitingBlobResult -> {
                setComposerTargetState(result.imageState)
                composerImageToken = null
                imageLeaseTarget = null
                attachmentState = result.attachment
                hideSpinner()
            }

            is Removed -> {
                clearComposerImage()
                attachmentState = null
                hideSpinner()
                setComposerBusy(false)
            }

            is FailedWithReason -> {
                val reason = result.reason
                if (reason == ImageLeaseResult.LEASE_MISSING) {
                    imageLeaseMissing = true
                }
                Log.e("ConversationActivity", "Composer image lease reconciliation failed: $reason")
                showStatus(R.string.status_image_lease_pending)
            }
        }
    }

    /**
     * Sets the busy flag updateControls reads (isLocked) and recomputes the controls at once.
     */
    fun setRefreshing(busy: Boolean) {
        controlsBusy = busy
        updateControls()
    }

    /**
     * Applies the result of an outgoing image's recovery or release. A released result acts only
     * while pendingOutgoing is for target and the gate still holds this send's authority; it then
     * clears the composer image state, marks the gate released and derives a TerminalEffect
     * deciding whether the body is cleared, the composer stays blocked and the target reloads. A
     * retained result keeps or queues the lease and reports it not released.
     */
    fun onSendResult(
        target: ConversationRef,
        outcome: LeaseOutcome,
        fence: ComposerImageOutgoingFence?
    ) {
        val gate = leaseGate
        when (outcome) {
            is ReleasedLeaseState -> {
                val pending = pendingOutgoing?.takeIf { it.target == target } ?: return
                val currentKey = currentDraftKey
                val bodyTarget = composerBodyTarget
                // Only act while the gate still holds this send's authority.
                val held = if (fence == null) {
                    val authority = toDraftSnapshot(pending)
                    if (gate.authority == authority) {
                        val status = gate.status
                        // Example: a matching authority whose status is already RELEASED is a
                        // second result for the same send, and it is ignored.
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
                // When the gate will not release the current lease, the fence is accepted back,
                // the outgoing state stays, and an error is shown.
                if (!tryClearState()) {
                    if (fence != null) {
                        gate.accept(fence)
                    }
                    statusIsError = true
                    showStatus(R.string.status_outgoing_image_not_released)
                    return
                }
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
                        val releasedTarget = fence.target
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
                        ComposerText.findImageToken(composerText) == pending.imageToken
                    } else {
                        false
                    }
                    pendingOutgoing = null
                    statusIsError = false
                    if (importMatches) {
                        pendingImport = null
                    }
                    // Keeping ownership leaves the composer locked with the sending status;
                    // otherwise every block is lifted and the status cleared.
                    val keepOwnership = effect.keepOutgoingOwnership
                    if (clearAuthorityBody) {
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
                        showStatus(R.string.status_outgoing_image_sending)
                    } else {
                        draftSendBlocked = false
                        draftAttachBlocked = false
                        directMmsOwnershipBlocked = false
                        setRefreshing(false)
                        hideSpinner()
                    }
                    // The refresh is a full load with the loading view only when the cleared body
                    // moved the composer off the released target.
                    if (effect.reloadCurrentTarget) {
                        scheduleRefresh(clearAuthorityBody && currentDraftKey != target)
                        return
                    }
                }
            }
            is RetainedLeaseState -> {
                // A retained result applies only with no fence or when the gate accepts the fence
                // back. A plain lease becomes the composer image; an adopted or outgoing one is
                // queued for recovery and the composer locked, and a refused queue (another target
                // queued) is reported as an error.
                if (fence == null || gate.accept(fence)) {
                    val lease = outcome.state
                    if (
                        lease !is ProviderAdopted &&
                        lease !is OutgoingTransferred &&
                        lease !is OutgoingReleased
                    ) {
                        setComposerTargetState(lease)
                    } else {
                        if (!queueLeaseTarget(target, lease)) {
                            statusIsError = true
                            showStatus(R.string.status_outgoing_image_not_queued)
                            return
                        }
                        draftSendBlocked = true
                        draftAttachBlocked = true
                        setRefreshing(true)
                    }
                    Log.e(TAG, "Composer image outgoing recovery retained: ${outcome.reason}")
                    showStatus(R.string.status_outgoing_image_not_released)
                    return
                }
            }
        }
    }

    /**
     * Shows only the loading view, hiding the error, empty and list views; used when a requested
     * message's state has no SMS and when observer registration is refused.
     */
    fun showEmptyConversation() {
        binding.errorView.visibility = View.GONE
        binding.emptyView.visibility = View.GONE
        binding.messageList.visibility = View.GONE
        binding.loadingView.visibility = View.VISIBLE
    }

    // region F (session 4)
    /**
     * Settles the composer image under the role-loss [ticket] for [target] before the screen leaves
     * (RoleCheckCoroutine): a ticket on a marker holds no image; a stored image is weighed by the
     * gate as for a leave without a send (kept with its draft, or its leftover blob released). False
     * keeps the screen open, the ticket given back.
     */
    internal suspend fun resolveRoleLoss(ticket: ThreadPair, target: ComposerTarget): Boolean {
        val draft = currentDraftKey as? GroupMms
        // A ticket for another draft is given back and the screen stays open.
        if (ticket.second.draft != target) {
            releaseLease(ticket)
            return false
        }
        // A marker-only ticket holds no image: it is released as retained, and a null result keeps
        // the screen open.
        val lease = imageLeaseGate.findLease(ticket) as? Lease
            ?: return imageLeaseGate.release(ticket, ProcessOutcome.LEASE_RETAINED, draft) != null
        val found = composerImageLeaseStore.lookupLeaseFor(lease.ownerKey, lease.token)
        // The store call suspended; a ticket detached meanwhile is left as it is and the screen
        // stays.
        if (!imageLeaseGate.isAttached(ticket)) return false
        val accessor: StoreAccessor? = when (found) {
            is PageResult -> found.value as StoreAccessor
            is BlobMissingState -> found.state
            is BlobCorruptState -> found.state
            else -> null
        }
        // No accessor counts as a missing blob; otherwise toLeaseSource weighs it, counting a
        // committed blob healthy only for a page result.
        val presence = if (accessor == null) BlobPresence.MISSING else toLeaseSource(accessor, found is PageResult)
        return when (imageLeaseGate.decideRelease(ticket, presence, FenceReason.ROLE_LOSS, draft)) {
            // A blob-only release removes the private blob through commitOutgoing, which also
            // records the release on the gate.
            NeedsBlobOnlyRelease -> commitOutgoing(accessor!!, ticket)
            PreserveAuthority -> imageLeaseGate.release(ticket, ProcessOutcome.LEASE_RETAINED, draft) != null
            // A rejection with no stored lease records the lease as missing; with a lease still
            // stored, the ticket is given back and the screen stays.
            LeaseRejected -> if (accessor == null) {
                imageLeaseGate.release(ticket, ProcessOutcome.LEASE_MISSING, draft) != null
            } else {
                releaseLease(ticket)
                false
            }
            else -> {
                releaseLease(ticket)
                false
            }
        }
    }
    // endregion

    fun startVoiceRecording() {
        // Starts a voice memo only when no memo is kept and none is recording: a temporary .3gp
        // file in the cache directory, AMR-NB from the microphone, capped at 60000 ms (one
        // minute), with stopRecording handed to the info listener as its limit callback. Any setup
        // or start failure releases the recorder, deletes the file and shows the recording error.
        if (audioDraft == null && activeRecorder == null) {
            val onLimitReached = { stopRecording() }
            val file = File.createTempFile("composer_audio_", ".3gp", cacheDir)
            // API 31 (S) and later take the context; the no-argument constructor, deprecated
            // there, is used on older versions.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(this)
            } else {
                MediaRecorder()
            }
            val start = try {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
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
                    // Ticks once a second to update the timer; it ends when activeRecorder becomes
                    // null or stopRecording cancels it.
                    recordingJob = lifecycleScope.launch {
                        while (isActive && activeRecorder != null) {
                            delay(1000L)
                            recordingSeconds += 1
                            updateAttachmentViews()
                        }
                    }
                    updateAttachmentViews()
                    updateControls()
                }
                RecordingFailure -> showStatus(R.string.error_audio_recording_failed)
            }
        }
    }

    /**
     * Applies a loaded timeline state: derives the title and composer target, rebinds the body
     * when allowed, resets per-target state on a target change, refreshes the controls and starts
     * the target's draft load, then submits the rows and scrolls. completeResolution asks for a
     * scroll to the end. A requested message not among the rows shows a toast and finishes the
     * screen.
     */
    fun bindConversationState(state: ComposerDraft, completeResolution: Boolean) {
        if (requestTimestamp != null && !state.smsAvailable) {
            showEmptyConversation()
            return
        }
        messageRecords = state.smsMessages as List<Message>
        var title = getString(R.string.default_title)
        val resolved = state.threadContext as? Resolved
        val uiContext: ConversationThreadUiContext
        if (resolved == null) {
            uiContext = ConversationThreadUiContext(title, null, ComposerNotice.CONTEXT_UNAVAILABLE)
        } else {
            val context = resolved.context
            // The recipient title replaces the default only when it is not blank.
            val displayTitle = recipientTitle(context.recipients).toString().takeUnless { it.isBlank() }
            if (displayTitle != null) {
                title = displayTitle
            }
            val recipients = context.recipients
            // More than one recipient makes a group target and one a direct target; a missing
            // address leaves the composer unavailable.
            if (recipients.size > 1) {
                val addresses = recipients.map { it.address }
                uiContext = ConversationThreadUiContext(title, GroupMms(context.threadId, addresses), null)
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
        // A target change invalidates work tied to the old target: draft loads see a new
        // draftVersion, the entry sequence moves on, and the pending start and in-flight flags are
        // dropped.
        if (previousTarget != currentTarget) {
            draftVersion += 1L
            sendStartJob?.cancel()
            sendStartJob = null
            sendInterrupted = false
            lastSeenTimestamp += 1L
            sendQueued = false
            isLoading = false
        }
        // A new direct target starts unblocked; startSend reads its ownership again below.
        if (previousTarget != currentTarget && currentTarget is DirectSms) {
            draftSendBlocked = false
            draftAttachBlocked = false
            directMmsOwnershipBlocked = false
        }
        val isDirect = currentTarget is DirectSms
        composerImageFlag = currentTarget != null
        binding.titleText.text = uiContext.title
        binding.composerContainer.visibility = View.VISIBLE
        binding.composerRow.visibility = if (composerImageFlag) View.VISIBLE else View.GONE
        binding.composerNotice.visibility = if (composerImageFlag) View.GONE else View.VISIBLE
        // Both possible notices show the context-unavailable message.
        binding.composerNotice.setText(
            when (uiContext.composerNotice) {
                null, ComposerNotice.CONTEXT_UNAVAILABLE -> R.string.composer_context_unavailable
            }
        )
        if (!composerImageFlag) {
            hideSpinner()
        }
        // Input needs a target, no group block and no outgoing request; send also needs no direct
        // ownership block and some text.
        binding.composerInput.isEnabled =
            composerImageFlag &&
            !draftSendBlocked &&
            pendingRequest == null
        binding.sendButton.isEnabled =
            composerImageFlag &&
            !draftSendBlocked &&
            !directMmsOwnershipBlocked &&
            pendingRequest == null &&
            !binding.composerInput.text.isNullOrEmpty()
        updateSubscriptionId()
        updateStatusText()
        updateControls()
        // Text bound to another target stays in the composer, but the user is told to reopen it.
        if (!isSameDraft(currentDraftKey) && currentTarget != null) {
            showStatus(R.string.status_reopen_conversation_composer)
        }
        // After a recreation, onRestoreInstanceState runs this load instead, once the body binding
        // is restored.
        if (!hasSavedState) {
            loadConversation(currentTarget)
        }
        if (previousTarget != currentTarget) {
            loadJob?.cancel()
            if (currentTarget != null) {
                sendStartJob?.cancel()
            }
            // On a change, the new target's draft loads, restoring only into clean text; a blocked
            // composer is loaded only for a group target without an outgoing request.
            if (
                !hasSavedState &&
                currentTarget != null &&
                isSameDraft(currentTarget) &&
                (!draftSendBlocked || pendingRequest == null && currentTarget is GroupMms)
            ) {
                startSend(currentTarget, !composerDraftDirty)
            }
        } else if (
            !hasSavedState &&
            pendingRequest == null &&
            currentTarget is GroupMms &&
            isSameDraft(currentTarget)
        ) {
            // An unchanged group target reads its thread state again on each bind, so an operation
            // that has finished unblocks the composer.
            startSend(currentTarget, false)
        } else if (
            !hasSavedState &&
            pendingRequest == null &&
            // A composer that the thread's MMS holds (its own send, or one found on opening or
            // restoring the screen) reads the ownership again, and is released once it settles.
            (sendInterrupted || directMmsOwnershipBlocked) &&
            isDirect &&
            isSameDraft(currentTarget)
        ) {
            startSend(currentTarget, false)
        }

        val targetTimestamp = requestTimestamp
        val scrollToEnd = scrollToLatest || completeResolution
        val items = state.rows as List<ThreadRow>
        // The scroll target: the requested SMS by provider id, else the latest message when asked,
        // else the current position. Example: requested id 17 found in row 4 gives
        // AdapterMessage(4).
        val scrollTarget: Any = if (targetTimestamp == null) {
            if (scrollToEnd) LatestMessage else KeepPosition
        } else {
            // A non-positive requested id throws IllegalArgumentException.
            if (targetTimestamp <= 0L) {
                throw IllegalArgumentException("targetMessageId must be positive")
            }
            run {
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
        if (scrollTarget is MissingMessage) {
            requestTimestamp = null
            Toast.makeText(this, R.string.requested_message_not_found, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        requestTimestamp = null
        binding.errorView.visibility = View.GONE
        binding.loadingView.visibility = View.GONE
        binding.emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        binding.messageList.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        // Scrolling waits for the list diff to commit, so the positions refer to the submitted
        // rows.
        messageAdapter.submitList(items) { applyScrollTarget(scrollTarget, items) }
        val inputs = conversation
        if (inputs != null) {
            // Each bind marks the thread read in the background.
            lifecycleScope.launch { markConversationRead(inputs.threadId) }
        }
    }

    /**
     * Reports a recipient problem for target as an error status and records the target.
     */
    fun showRecipientError(target: ConversationRef, messageRes: Int) {
        pendingSendTarget = target
        statusIsError = true
        showStatus(messageRes)
        updateStatusText()
        updateControls()
    }

    /** Shows a composer image error as an error status, while the composer is still on [target]. */
    fun showComposerError(target: ConversationRef, messageRes: Int) {
        if (currentDraftKey != target) return
        statusIsError = true
        showStatus(messageRes)
        updateControls()
    }

    /**
     * Maps a send failure to its message; the when covers all four failures without an else.
     */
    fun showSendError(failure: messaging.SendFailure) {
        val messageRes = when (failure) {
            DirectMmsHeld -> R.string.send_error_direct_mms_held
            DirectMmsReleased -> R.string.send_error_direct_mms_released
            ComposerRejected -> R.string.sim_none_active
            ComposerUnavailable -> R.string.send_error_composer_unavailable
        }
        showStatus(messageRes)
    }

    /**
     * Whether text may be saved or sent as target's: true for an untouched empty composer, or when
     * the body is bound to target with no first-target wait and no invalid restore. Example: dirty
     * empty text bound to another target gives false; any text bound to target gives true.
     */
    fun isDraftDiscardable(target: ConversationRef, text: String): Boolean {
        return !composerDraftDirty && text.isEmpty() ||
            !composerBodyAwaitingFirstTarget &&
            !composerBodyRestoreInvalid &&
            composerBodyTarget == target
    }

    fun showStatus(@StringRes textRes: Int) {
        binding.statusText.setText(textRes)
        binding.statusText.visibility = View.VISIBLE
    }
    /** Clears the status line that [showStatus] shows. */
    fun hideSpinner() {
        binding.statusText.visibility = View.GONE
    }

    /**
     * Releases the gate's current lease and, only when that works (or there was none), forgets the
     * composer image's store, token, owner and pending targets; false leaves everything as it was.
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

    /**
     * Lets the user pick a SIM for this thread. With one SIM it is stored and passed on directly;
     * with none the no-SIM status shows and onSelected is not called. With several, a
     * single-choice dialog opens on the current one (nothing checked when it is not listed), and a
     * choice stores it and calls onSelected.
     */
    fun showSimChooser(onSelected: ((Int) -> Any)?) {
        // With at most one SIM there is nothing to choose from.
        if (activeSubscriptions.size <= 1) {
            val entry = activeSubscriptions.firstOrNull()
            if (entry != null) {
                persistSubscription(entry)
                onSelected?.invoke(entry.subscriptionId)
                return
            }
            showStatus(R.string.sim_none_active)
            return
        }
        val labels = activeSubscriptions.map { subscriptionLabel(it) }.toTypedArray()
        val checkedIndex = activeSubscriptions.indexOfFirst { it.subscriptionId == subscriptionId }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.sim_chooser_title)
            .setSingleChoiceItems(labels, checkedIndex) { dialog, which ->
                val entry = activeSubscriptions[which]
                persistSubscription(entry)
                onSelected?.invoke(entry.subscriptionId)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.sim_chooser_cancel, null)
            .create()
            .show()
    }

    /**
     * Settles a submitted direct MMS. When the composer still shows the sent text for recipient at
     * the sent revision, the text is cleared, the revision bumped so older sends stop matching,
     * attachments dropped and the composer held as owned until the refresh reads the ownership
     * again. Otherwise the text stays and the edit notice asks for a change.
     */
    fun sendMessageAsync(
        recipient: DirectSms,
        text: String,
        fence: Long,
    ) {
        if (
            currentDraftKey == recipient &&
            isDraftDiscardable(recipient, text) &&
            isTextCurrent(text, fence)
        ) {
            // A pending save would write the sent text back, so it is cancelled first.
            draftPersistJob?.cancel()
            composerDraftRevision += 1L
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
            // The timeline refresh that the send's settlement brings reloads the ownership
            // (bindConversationState), which releases it once the operation is complete.
            sendInterrupted = true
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

    /**
     * Resumes an outgoing image load under lease unless one is already running: the composer is
     * locked as for a group send and OutgoingFenceLoad runs. The lazy start lets loadJob hold the
     * job before its block runs.
     */
    fun startLoad(lease: ComposerImageOutgoingFence) {
        val runningJob = loadJob
        if (runningJob != null && runningJob.isActive) return
        isLoading = true
        draftSendBlocked = true
        setRefreshing(true)
        val job = lifecycleScope.launch(
            start = CoroutineStart.LAZY,
            block = OutgoingFenceLoad(this, lease),
        )
        loadJob = job
        job.start()
    }

    /**
     * True while text is what the composer shows and fence is the current text revision. Example:
     * a send captured at revision 3 fails once sendMessageAsync moved the revision to 4.
     */
    fun isTextCurrent(text: String, fence: Long): Boolean {
        val current = binding.messageInput.text?.toString() ?: ""
        return fence == composerDraftRevision && text == current
    }

    /**
     * Stops the recording, keeps its bytes as the audio draft when DraftValidation accepts them,
     * and deletes the temporary file; an empty or unreadable file, a stop failure or a refused
     * attachment shows the recording error. The stopped flag keeps onDestroy from stopping the
     * same recorder again.
     */
    fun stopRecording() {
        val session = activeRecorder ?: return
        var bytes: ByteArray? = null
        // Cleared before stopping, so the ticker loop ends and a repeated call returns at once.
        activeRecorder = null
        recordingJob?.cancel()
        recordingJob = null
        val recorder = session.recorder
        val file = session.outputFile
        if (!session.stopped) {
            session.stopped = true
            try {
                recorder.stop()
                recorder.release()
                val recorded = file.readBytes()
                if (recorded.isNotEmpty()) {
                    bytes = recorded
                }
            } catch (e: RuntimeException) {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // for example when stopped right after starting; the recorder is still released.
                recorder.release()
            } finally {
                file.delete()
            }
        }
        if (bytes == null) {
            showStatus(R.string.error_audio_recording_failed)
            updateAttachmentViews()
            updateControls()
            return
        }
        val attachment = DraftAttachment("audio/3gpp", bytes)
        if (DraftValidation.validateAttachment(attachment) != null) {
            showStatus(R.string.error_audio_recording_failed)
        } else {
            audioDraft = attachment
        }
        updateAttachmentViews()
        updateControls()
    }

    /**
     * Classifies text for a draft save: empty text is the ValueHolder state, text not bound to
     * target cannot be discarded, and anything else is a pending draft of target and text.
     */
    internal fun draftStateFor(target: ComposerTarget, text: String): ComposerDraftState {
        if (text.isEmpty()) return ValueHolder
        if (!isDraftDiscardable(target, text)) return DraftNotDiscardable
        return DraftPending(target, text)
    }

    /**
     * Chooses the SIM for the next send among the active subscriptions: the SIM stored for this
     * thread (or, when none is stored, the current choice), then the last valid SIM in the message
     * records, the system default SMS SIM, or the only active SIM; otherwise null. Example: active
     * {1, 2}, nothing stored, current choice 5, last message on 2 gives 2.
     */
    fun updateSubscriptionId() {
        val conversation = conversation ?: return
        val activeIds = activeSubscriptions
            .mapTo(LinkedHashSet<Int?>()) { entry ->
                entry.subscriptionId
            }
        // The records are reversed, so the search for a valid SIM starts from the last record.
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
            preferenceStore.preferences.getInt("thread_$threadId", -1)
                .takeIf { id -> SubscriptionManager.isValidSubscriptionId(id) }
        } else {
            null
        }
        val preferredSubscription = storedSubscription ?: subscriptionId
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

    /**
     * Whether the composer's text with its staged image yields the same fingerprint as the
     * record's dispatched MMS text. Empty text answers false; a computed fingerprint answers
     * whether it equals the evidence; null means unknown, as for a staged callback failure, no
     * evidence, no conversation, unreconciled recipients or no fingerprint.
     */
    fun draftMatchesDispatch(target: ComposerTarget, record: DispatchRecord): Boolean? {
        val text = binding.messageInput.text?.toString() ?: ""
        if (text.isEmpty()) return false
        if (composerItem !is CallbackFailureEntry) {
            val evidence = record.mmsTextEvidence
            if (evidence != null) {
                val conversation = conversation
                if (conversation != null) {
                    when (val outcome = DraftValidation.validateRecipients(ClosableUtils.keyFor(conversation.threadId, target))) {
                        is Success -> {
                            val prepared = outcome.value
                            val imageSpec = composerItem as? ImageAttachmentSpec
                            val parts = listOfNotNull(imageSpec?.imageAttachment)
                            val fingerprint = DraftFingerprints.of(evidence.draft.key, prepared, text, parts)
                            if (fingerprint != null) {
                                return fingerprint == evidence.fingerprint
                            }
                        }
                        is Unreconciled -> {}
                    }
                }
            }
        }
        return null
    }

    /**
     * Whether the composer body belongs to target; typed text, and empty text cleared while dirty,
     * need a sound binding to target, as isDraftDiscardable checks.
     */
    fun isBodyOwnedBy(target: ComposerTarget): Boolean {
        val text = if (::binding.isInitialized) binding.messageInput.text?.toString() ?: "" else ""
        val bodyTarget = composerBodyTarget
        val awaitingFirstTarget = composerBodyAwaitingFirstTarget
        val restoreInvalid = composerBodyRestoreInvalid
        val draftDirty = composerDraftDirty
        // An empty body belongs to any target unless it was cleared while dirty.
        return if (text.isEmpty()) {
            !draftDirty || !awaitingFirstTarget && !restoreInvalid && bodyTarget == target
        } else {
            !awaitingFirstTarget && !restoreInvalid && bodyTarget == target
        }
    }

    /**
     * Whether a direct send's result still applies: the same thread, the composer still on
     * recipient, and the text bound to it and unchanged at the send's revision.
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

    /**
     * The target the composer body belongs to, or null: clean empty text belongs to the current
     * target, dirty empty text only to a body target equal to the current one, and typed text to
     * its bound target when that is the current one and the binding is sound.
     */
    fun composerBodyOwner(): ComposerTarget? {
        val text: CharSequence = if (::binding.isInitialized) binding.messageInput.text?.toString() ?: "" else ""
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

    /** True when [target] is the current draft key and the composer body belongs to it. */
    fun isSameDraft(target: ComposerTarget?): Boolean =
        target != null && composerBodyOwner() == target

    /**
     * Loads [target]'s saved draft state into the composer: a direct SMS its MMS ownership and
     * text draft, a group MMS its thread state. [restore] lets the load fill an untouched, empty
     * composer. A later start replaces an earlier one; the draft version and target sequence taken
     * here let the load drop its result once the composer has moved on.
     */
    fun startSend(target: ComposerTarget, restore: Boolean) {
        val version = draftVersion
        // A start that replaces an unfinished restoring one (a timeline refresh right after the
        // thread opened) keeps restoring, or the saved draft would never reach the composer.
        val restoring = restore || (sendStartJob?.isActive == true && sendStartRestoring)
        sendStartRestoring = restoring
        sendStartJob?.cancel()
        sendStartJob = lifecycleScope.launch {
            when (target) {
                is DirectSms -> completeMmsSend(target, restoring, version)
                is GroupMms -> {
                    // The group load registers its expected target with the gate first, so a later
                    // start makes this load's result stale.
                    val pending = PendingTarget(lastSeenTimestamp, target)
                    imageLeaseGate.expectTarget(pending)
                    loadGroupDraft(target, restoring, version, pending)
                }
            }
        }
    }

    /**
     * Records a failed outcome for pair, but only while the gate still owns it.
     */
    fun markThreadPairFailed(pair: ThreadPair) {
        val gate = imageLeaseGate
        if (!gate.owns(pair)) return
        val draftKey = currentDraftKey
        gate.markOutcome(pair, ProcessOutcome.FAILED, draftKey as? GroupMms)
    }

    /**
     * Whether the composer's image must be synced with [target]'s draft: it holds no image lease or
     * token yet, and no picked image is loading (its load job is audioLauncher, see ComposerResultHandler).
     */
    private fun shouldSyncComposerImage(target: ComposerTarget): Boolean =
        composerImageLease == null && composerImageToken == null && audioLauncher?.isActive != true

    /**
     * The group send of [sendMessage]: app.messaging3.conversationLoadCoroutine runs the group MMS
     * send (sendMms) on [subscriptionId] with the composer's text, staged item and audio draft (the
     * saves were joined before, so the draft is ready; no audio job runs here) and applies its
     * outcome to the composer. The send takes the staged item as [committedTicket], so no draft
     * save or restore touches it meanwhile. The in-flight flag that sendMessage set, [isLoading], is
     * settled by conversationLoadCoroutine's finally; the ticket is released whatever the outcome.
     */
    private suspend fun sendGroupMessage(target: GroupMms, subscriptionId: Int) {
        val item = composerItem
        committedTicket = item
        try {
            // Only a Staged item is passed on; any other staged item, or none, goes as null.
            conversationLoadCoroutine(subscriptionId, composerDraftRevision, this, target, item as? Staged,
                binding.composerInput.text?.toString().orEmpty(), CompletableDeferred(Unit), null, null)
        } finally {
            // A later send or removal may have taken the ticket; it is cleared only if it still
            // holds this item.
            if (committedTicket == item) committedTicket = null
        }
    }

    // region A
    /** The status the last leased group send stopped on and [handleStatus] took, if any. */
    var lastStatus: SendStatus? = null

    /**
     * Takes [status] of a leased group send to [target]: it can be recovered only by resuming the
     * pending outgoing image, so it is taken (as [lastStatus]) while that image goes to [target].
     */
    fun handleStatus(target: ConversationRef, status: SendStatus): Boolean {
        if (pendingRequest?.target != target) return false
        lastStatus = status
        return true
    }

    /** Shows a leased group send's [status] that resuming can't recover: its outgoing image did not go. */
    fun showStatus(status: SendStatus) {
        statusIsError = true
        showStatus(R.string.status_outgoing_image_not_released)
    }

    /**
     * A leased group send went with the composer's image: its private copy is removed as the
     * preview's removal removes it (no draft written), then the composer empties as after a sent
     * [text] of draft [version] (clearDraftIfMatches).
     */
    internal suspend fun releaseSentImage(text: String, version: Long) {
        // Without an image lease there is nothing to release, and the composer is left as it is.
        val token = composerImageLease?.store?.token ?: return
        // An empty body and no save job are passed, so the group draft keeps no text.
        discardComposerImage(token, currentDraftKey, activeLoadRequest, "", null)
        clearDraftIfMatches(text, version, null)
    }
    // endregion A

    /** True while the composer body belongs to [target] and shows exactly [text]. */
    fun matchesComposerText(target: ComposerTarget, text: String): Boolean =
        isBodyOwnedBy(target) && (binding.messageInput.text?.toString() ?: "") == text

    /** Drops the composer image: its lease state, owner, token and preview. */
    fun clearComposerImage() {
        composerImageLease = null
        composerImageLeaseOwner = null
        composerImageToken = null
        imageLeaseTarget = null
        clearImagePreview()
    }

    /**
     * Makes [state] the composer image of [target]; null empties the image slot. A committed image
     * is loaded: it is the staged item a send carries (sendMms), with no token left to restore.
     */
    internal fun applyComposerImage(target: ComposerTarget, state: StoreAccessor?) {
        // A target that is no longer the composer's is ignored, so a late result cannot place an
        // image on another thread.
        if (currentDraftKey != target) return
        if (state == null) {
            clearComposerImage()
        } else {
            setComposerTargetState(state)
            composerImageToken = if (state is BlobCommitted) null else state.store.token
            // A committed image has nothing left to restore, so it keeps no token and becomes the
            // staged item a send carries.
            if (state is BlobCommitted) activeLoadRequest = Staged(target, state.descriptor)
            renderComposerImage()
        }
    }

    /**
     * Handles Back and Up. A running refresh, or a failed lease (once), holds the press back.
     * Without an image token, a screen with no lease or target finishes at once, and one with a
     * target asks the gate for a back exit and runs ImageExitStarter under its ticket; with a
     * token, ComposerImageAdoptStarter settles the image. The exit runs as sendJob, so another
     * press while it runs starts nothing.
     */
    fun leaveConversation() {
        val refresh = refreshJob
        if (refresh != null && refresh.isActive) return
        val text = if (::binding.isInitialized) binding.messageInput.text?.toString() ?: "" else ""
        val gate = imageLeaseGate
        val currentLease = gate.currentLease()
        // Prefer the token of the active lease, then the stored image, then the composer state.
        var token = (currentLease as? Lease)?.token
        if (token == null) {
            val stored = imageStore?.store
            token = if (stored != null) {
                stored.token
            } else {
                composerImageToken ?: (composerItem as? CallbackFailureEntry)?.descriptor?.token
            }
        }
        // A failed lease blocks one leave through this path; the flag is then cleared so the next
        // press goes on.
        if (imageLeaseFailed) {
            imageLeaseFailed = false
            showStatus(R.string.lease_error)
            return
        }
        if (token == null) {
            val target = currentLease?.draft ?: fallbackTarget
            if (target == null) {
                finish()
                return
            }
            val send = sendJob
            if (send == null || !send.isActive) {
                // A free gate means a bare marker for the target; a current lease for another
                // target is refused.
                val exitLease = gate.currentLease() ?: Marker(target)
                if (exitLease.draft != target) {
                    showStatus(R.string.lease_error)
                    return
                }
                when (val decision = gate.requestExit(ExitTrigger.BACK, exitLease)) {
                    is ExitGranted -> {
                        // The pending attachment, draft load and draft save jobs are handed to the
                        // exit, which can wait for them; the fields are emptied so nothing else
                        // picks them up.
                        val attachment = attachmentJob
                        val draftLoad = draftLoadJob
                        val draftPersist = draftPersistJob
                        attachmentJob = null
                        draftLoadJob = null
                        draftPersistJob = null
                        sendJob = lifecycleScope.launch { ImageExitStarter(this@ConversationActivity, decision.ticket, target, text, attachment, draftLoad, draftPersist).run() }
                        updateControls()
                    }
                    ExitDenied -> showStatus(R.string.leave_image_gate_busy)
                }
            }
        } else {
            val send = sendJob
            if (send == null || !send.isActive) {
                val item = composerItem
                // The exit's target: the gate lease's draft, else the staged item's target, else
                // the pending image target.
                val target = currentLease?.draft ?: if (item != null) item.message else pendingImageTarget
                if (target == null) {
                    showStatus(R.string.lease_error)
                    return
                }
                val draftPersist = draftPersistJob
                draftPersistJob = null
                sendJob = lifecycleScope.launch { ComposerImageAdoptStarter(this@ConversationActivity, draftPersist, token, target, text).run() }
                updateControls()
            }
        }
    }

    /**
     * Starts the composer image load for the given target after a bind or restore. A held outgoing
     * fence resumes its load instead, and no token to load drops the attachment job. Otherwise,
     * with no staged item and no running load, a group target's recipients are validated and
     * GroupImageLeaseStarter runs; a direct target only shows that image drafts are unavailable.
     */
    fun loadConversation(d1: ComposerTarget?) {
        val lease = pendingRequest
        if (lease != null) {
            startLoad(lease)
            return
        }
        val activeCandidate = composerImageToken
        if (activeCandidate == null) {
            resetAttachmentJob()
            return
        }
        if (d1 == null || composerItem != null) return
        val runningJob = attachmentJob
        if (runningJob != null && runningJob.isActive) return
        if (d1 is DirectSms) showStatus(R.string.image_draft_unavailable)
        val group = d1 as? GroupMms ?: return
        when (val state = validateRecipients(ThreadRecipients(group.threadId, group.recipients))) {
            is ReadyLeaseState -> {
                val resolvedGroup = state.value
                val ownerKey = resolvedGroup.ownerKey
                // A gate lease is taken only when the saved owner equals the validated owner; a
                // refusal marks the lease failed, which holds back the next leave.
                if (pendingImageTarget == null && composerImageLeaseOwner == ownerKey) {
                    pendingImageTarget = group
                }
                if (pendingImageTarget == group && composerImageLeaseOwner == ownerKey) {
                    val groupLease = Lease(group, ownerKey, activeCandidate)
                    if (!imageLeaseGate.acquire(groupLease)) {
                        imageLeaseFailed = true
                        showStatus(R.string.lease_error)
                        return
                    }
                }
                attachmentJob = lifecycleScope.launch(
                    block = GroupImageLeaseStarter(this, group, resolvedGroup),
                )
                updateStatusText()
                updateControls()
            }
            is InvalidLeaseState -> {
                imageLeaseFailed = true
                showStatus(R.string.lease_error)
            }
            // Recipient validation gives only the two states above.
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Whether composer image work is outstanding: a token, a fallback target, or a stored image
     * not yet staged; && binds tighter than ||, so the stored image counts only while no item is
     * staged.
     */
    fun hasPendingWork(): Boolean {
        return composerImageToken != null || fallbackTarget != null || imageStore != null && composerItem == null
    }

    fun hideBanner() {
        binding.banner.setVisibility(View.GONE)
    }

    /**
     * Restores target's composer image under ticket. It stops when the draft version moved, the
     * ticket is stale, restoring halted, another pending target or a send owns the image, or the
     * draft has no image record. An existing lease is looked up by the draft's owner, and a group
     * without one reserves a fresh lease through the gate. The lease must match the draft's owner
     * and binding and be claimed; an outgoing one resumes its send, and anything else is restored
     * through the group coordinator.
     */
    suspend fun restoreComposerImage(
        target: ConversationRef,
        thread: ThreadRecipients?,
        generation: Long,
        ticket: ComposerTicket,
    ) {
        if (generation != draftVersion) return
        val gate = imageLeaseGate
        // The ticket must still be current and any active lease must belong to the ticket's target
        val ticketIsLive = gate.isCurrent(ticket) &&
            ((gate.current as ActiveLease?)?.owner?.let { it.target == ticket.target } ?: true)
        if (!ticketIsLive || composerImageRestoreHalted) return
        val pendingTarget = pendingImageTarget
        if (pendingTarget != null && pendingTarget != target) return
        if (sendJob?.isActive == true || committedTicket != null || composerImageOwner != null ||
            activeLoadRequest is SendingThreadState
        ) return
        val threadId = conversation?.threadId ?: return
        val image = when (val lookup = lookupDraftImage(draftKeyOf(threadId, target))) {
            is DraftImageFound -> lookup.image
            is DraftImageMissing -> {
                showComposerError(target, R.string.error_send_draft_load_failed)
                return
            }
        }

        var state = composerImageLease
        if (state == null) {
            // A lease in use elsewhere is claimed and shown but restoring halts, so later restores
            // leave it alone; an absent lease continues as none, and any other outcome reports it
            // pending.
            state = when (val outcome = composerImageLeaseStore.lookupLease(image.ownerKey)) {
                is LeaseGranted -> outcome.value as StoreAccessor
                is LeaseRecovered -> outcome.state
                is LeaseInUse -> {
                    if (!gate.isCurrent(ticket)) return
                    if (!gate.claim(composerImageClaimOf(target, outcome.state))) return
                    val inUse = outcome.state
                    setComposerImage(inUse)
                    composerImageOwner = inUse.store.ownerKey
                    composerImageTarget = target
                    composerImageRestoreHalted = true
                    showMessage(R.string.status_image_lease_pending)
                    renderComposerImage()
                    updateControls()
                    return
                }
                else -> {
                    if (outcome != AbsentOutcome) {
                        showComposerError(target, R.string.status_image_lease_pending)
                        return
                    }
                    null
                }
            }
            if (!gate.isCurrent(ticket)) return
        }

        // Group threads without a stored image acquire a fresh lease through the gate
        if (state == null && !thread?.recipients.isNullOrEmpty()) {
            // begin gives an entry lease; the reserved lease is confirmed and transferred under
            // it, then the entry is released. A failed transfer still shows the reserved image but
            // skips the checks below.
            when (val entry = gate.begin(target, ticket)) {
                is GateEntered -> {
                    pendingImageTarget = target
                    val outcome = composerImageLeaseStore.reserve(image.ownerKey, image.binding, null)
                    if (outcome !is LeaseGranted) {
                        gate.release(entry.lease)
                        if (gate.isCurrent(ticket)) {
                            showComposerError(target, R.string.composer_image_restore_failed)
                        }
                        return
                    }
                    val acquired = outcome.value as StoreAccessor
                    if (!gate.confirm(entry.lease, composerImageClaimOf(target, acquired))) return
                    val transferred = gate.transfer(entry.lease, currentDraftKey as? ThreadConversationRef)
                    gate.release(entry.lease)
                    setComposerImage(acquired)
                    composerImageOwner = acquired.store.ownerKey
                    composerImageTarget = target
                    if (!transferred) {
                        renderComposerImage()
                        updateControls()
                        return
                    }
                    state = acquired
                }
                GateRejected -> return
            }
        }

        // No lease at all: the staged item is dropped and the composer shows no image.
        if (state == null) {
            activeLoadRequest = null
            refreshSendState()
            renderComposerImage()
            updateControls()
            return
        }
        // A lease whose owner or binding differs from the draft's image lease belongs to another
        // image and is not attached.
        if (state.store.ownerKey != image.ownerKey || state.store.targetBinding != image.binding) {
            showComposerError(target, R.string.status_reopen_conversation_composer)
            return
        }
        if (!gate.claim(composerImageClaimOf(target, state))) {
            showComposerError(target, R.string.status_reopen_conversation_composer)
            return
        }
        setComposerImage(state)
        composerImageOwner = state.store.ownerKey
        composerImageTarget = target
        // An outgoing image takes the image session, locks attachments and the composer, and
        // resumes its send.
        if (state is OutgoingTransferring || state is OutgoingTransferred || state is OutgoingReleased) {
            acquireImageSessionFor(target, state)
            attachmentsLocked = true
            composerImageOutgoing = true
            setComposerBusy(true)
            resumeOutgoingImage(target, state)
            renderComposerImage()
            updateControls()
            return
        }
        // In a group thread, a committed blob that has no MMS part yet is restored from its private
        // blob; anything else is restored through its lease owner.
        val result = if (!thread?.recipients.isNullOrEmpty() && state is BlobCommitted) {
            groupMmsComposerImageLeaseCoordinator.restoreBlob(target, draftKeyOf(threadId, target), state)
        } else {
            groupMmsComposerImageLeaseCoordinator.restoreLease(target, draftKeyOf(threadId, target), state.store.ownerKey)
        }
        // The coordinator suspended; a stale ticket leaves its result unapplied.
        if (!gate.isCurrent(ticket)) return
        applyGroupLease(target, result)
        renderComposerImage()
        updateControls()
    }

    /** Takes the image gate for [session]; fails while the same key is finished or another key is still live. */
    fun acquireImageSession(session: Provider): Boolean {
        val key = imageKeyOf(session)
        val gate = capabilityChecker
        val current = gate.current as ImageGateKey?
        if (current != null) {
            // The same key may be taken again unless it has already ended; another key takes over
            // only once the current one has been released or discarded.
            if (current == key) {
                val imageState = gate.active as ImageGateState?
                if (imageState == ImageGateState.RELEASED || imageState == ImageGateState.DISCARDED) {
                    return false
                }
            } else {
                val imageState = gate.active as ImageGateState?
                if (imageState != ImageGateState.RELEASED && imageState != ImageGateState.DISCARDED) {
                    return false
                }
                gate.current = key
                gate.active = ImageGateState.READY
                gate.pending = null
            }
        } else {
            gate.current = key
            gate.active = ImageGateState.READY
        }
        pendingRequest = session
        return true
    }

    internal fun acquireImageSessionFor(target: ConversationRef, state: StoreAccessor): Boolean {
        val token = state.store.token
        // A released outgoing image is keyed by its source owner.
        return acquireImageSession(Provider(target, if (state is OutgoingReleased) state.sourceOwnerKey else state.store.ownerKey, token))
    }

    // A send that waited is still this request only while the screen shows the same thread, target,
    // composer text and generation it started with.
    fun isSameRequest(threadId: Long, target: ComposerTarget, text: String?, generation: Long): Boolean =
        conversationInputs?.threadId == threadId && currentDraftKey == target &&
            binding.composerInput.text?.toString().orEmpty() == text.orEmpty() && generation == composerGeneration

    /**
     * True when subscriptionId is one of the active subscriptions; sendMessage and resendMessage
     * refuse a SIM that is not.
     */
    fun hasErrorCode(subscriptionId: Int): Boolean {
        val list = pendingDraftResult
        if (!list.isEmpty()) {
            for (element in list) {
                if (element.subscriptionId == subscriptionId) return true
            }
        }
        return false
    }

    /**
     * True only when the SMS role exists on the device, this app holds it, and each of the first
     * six REQUIRED_PERMISSIONS is granted; checkSelfPermission answers PERMISSION_GRANTED (0) for
     * a granted one.
     */
    fun isDefaultSmsReady(): Boolean {
        val context = applicationContext
        val systemService = context.getSystemService(RoleManager::class.java)
        if (!systemService.isRoleAvailable("android.app.role.SMS")) {
            return false
        }
        if (!systemService.isRoleHeld("android.app.role.SMS")) {
            return false
        }
        val list = ArrayList<String>()
        val permissions = DefaultSmsStatus.REQUIRED_PERMISSIONS
        var i = 0
        while (i < 6) {
            val permission = permissions[i]
            val missing = ContextCompat.checkSelfPermission(context, permission) != 0
            i++
            if (missing) {
                list.add(permission)
            }
        }
        if (list.isEmpty()) {
            return true
        }
        return false
    }

    /**
     * Slot indexes start at 0, so slot 0 is labelled 1; a blank display name leaves only the slot
     * number.
     */
    fun subscriptionLabel(subscription: ActiveSubscription): String {
        val slotNumber = subscription.slotIndex + 1
        val name = subscription.displayName
        if (name.isBlank()) {
            return getString(R.string.sim_label_slot, slotNumber)
        }
        return getString(R.string.sim_label_slot_name, slotNumber, name)
    }

    /**
     * Enters target in the composer. The entry sequence moves on; a direct entry defers sends and
     * keeps its sequence for the load to check, and a group entry gets a new image ticket that
     * becomes active unless a handoff is pending. The previous entry's load is cancelled and
     * loadComposerTarget runs with the draft version captured here.
     */
    fun enterTarget(target: ConversationRef, fromUser: Boolean) {
        val generation = draftVersion
        val enterGeneration: Long? = when (target) {
            is PendingConversationRef -> {
                lastSeenTimestamp += 1L
                deferSend = true
                updateControls()
                lastSeenTimestamp
            }
            is ThreadConversationRef -> {
                lastSeenTimestamp += 1L
                deferSend = false
                null
            }
        }
        val gate = imageLeaseGate
        val ticket: ComposerTicket? = when (target) {
            is PendingConversationRef -> {
                // A direct entry holds no image ticket, so the gate's active ticket is cleared.
                gate.active = null
                null
            }
            is ThreadConversationRef -> {
                // A new ticket only becomes active while no handoff is pending
                val created = ComposerTicket(gate.nextTicketId++, target)
                if (gate.pending == null) {
                    gate.active = created
                }
                created
            }
        }
        attachmentJob?.cancel(null)
        attachmentJob = lifecycleScope.launch {
            loadComposerTarget(target, fromUser, generation, enterGeneration, ticket)
        }
    }

    /**
     * The load enterTarget launched: dropped once a newer draft load or a newer pending entry has
     * started; otherwise it loads the target's draft, then restores a thread's composer image
     * under the entry's ticket.
     */
    private suspend fun loadComposerTarget(
        target: ConversationRef,
        fromUser: Boolean,
        generation: Long,
        enterGeneration: Long?,
        ticket: ComposerTicket?,
    ) {
        if (generation != draftVersion) return
        if (enterGeneration != null && enterGeneration != lastSeenTimestamp) return
        startSend(target, fromUser)
        if (ticket != null && target is ThreadConversationRef) {
            restoreComposerImage(target, ThreadRecipients(target.threadId, target.recipients), generation, ticket)
        }
    }

    /** Gives up a release or recovery ticket without recording an outcome (a stale ticket is left alone). */
    private fun releaseTicket(fence: ThreadPair) {
        imageLeaseGate.abandon(fence)
    }

    /**
     * Releases the private blob of [ref] under [fence]: a transferred image moves to its released
     * record, a released one drops its leftover blob, a healthy committed blob with no draft is
     * confirmed removed and dropped. An image still transferring keeps its blob. The release is
     * recorded on the gate only if the fence outlived the store calls.
     */
    internal suspend fun commitOutgoing(ref: StoreAccessor, fence: ThreadPair): Boolean {
        // A transferred image's lease is released, a released one has its leftover blob confirmed
        // away, and a committed blob is first moved to a callback-confirmed removal and then
        // cleaned up; any other state does nothing and fails below.
        val store = composerImageLeaseStore
        val result = when (ref) {
            is OutgoingTransferred -> store.releaseLease(ref.store.ownerKey, ref.store.token)
            is OutgoingReleased -> store.runSafely { store.confirmRelease(ref) }
            is BlobCommitted -> {
                val removal = RemovalConfirmed(ref.reservation, ref.descriptor, CallbackIdentity)
                when (val moved = store.runSafely { store.transition(ref, removal) }) {
                    is PageResult -> store.cleanupLease(removal)
                    else -> moved
                }
            }
            else -> null
        }
        // Anything other than a page result, or a fence replaced during the store calls, gives the
        // ticket back without recording a release.
        if (result !is PageResult || !imageLeaseGate.isCurrent(fence)) {
            releaseTicket(fence)
            return false
        }
        return imageLeaseGate.recordRelease(fence, ProcessOutcome.LEASE_RELEASED, currentDraftKey as? GroupMms) != null
    }

    /** The composer's text for [target], stamped now, as a release weighs it. */
    internal fun createSendRequest(target: ComposerTarget, text: String): SendRequest =
        SendRequest(target, text, System.currentTimeMillis())

    /** The image gate key of an outgoing image session: its owner key and token. */
    internal fun imageKeyOf(session: Provider): ImageGateKey = ImageGateKey(session.sourceOwnerKey, session.imageToken)

    /** The gate's claim on [state]'s image as [target]'s composer image. */
    private fun composerImageClaimOf(target: ConversationRef, state: StoreAccessor): ActiveLease =
        ActiveLease(TargetLeaseOwner(target), toLeaseKey(target, state))

    /** Makes [state] the composer's image lease and token. */
    private fun setComposerImage(state: StoreAccessor) {
        setComposerTargetState(state)
        composerImageToken = state.store.token
    }

    /** Shows the composer's image slot: the preview of the image a lease holds, empty otherwise. */
    private fun renderComposerImage() {
        val lease = composerImageLease
        if (lease == null) {
            clearImagePreview()
        } else {
            binding.imagePreviewFrame.visibility = View.VISIBLE
            // The preview view is added only to an empty frame, so repeated renders do not stack
            // previews; its height is 120 dp converted to pixels.
            if (binding.imagePreviewFrame.childCount == 0) {
                val preview = ImageView(this)
                binding.imagePreviewFrame.addView(preview, MATCH_PARENT, (120 * resources.displayMetrics.density).toInt())
                lifecycleScope.launch {
                    // The bytes are fetched in a coroutine; a record that is not Loaded leaves the
                    // preview empty.
                    val bytes = (composerImageStore.fetchImage(lease.store.token) as? Loaded)?.record?.bytes ?: return@launch
                    preview.load(bytes)
                }
            }
        }
        updateAttachmentViews()
    }

    fun showMessage(@StringRes textRes: Int) {
        Toast.makeText(this, textRes, Toast.LENGTH_SHORT).show()
    }

    /** Recomputes the send state the composer shows after its image slot changed. */
    private fun refreshSendState() {
        updateStatusText()
    }

    /** Locks the composer while its image is being sent. */
    private fun setComposerBusy(busy: Boolean) {
        isLocked = busy
        if (!busy) hideSpinner()
    }

    /** Picks up the send of [target]'s outgoing image [state] where it stopped. */
    private suspend fun resumeOutgoingImage(target: ConversationRef, state: StoreAccessor) {
        acquireComposerImage(target, state)
    }

    /**
     * Applies what the group coordinator restored for [target]: a resolved lease becomes the
     * composer's image; a missing or corrupt blob marks the restore invalid; anything else is reported.
     */
    private fun applyGroupLease(target: ConversationRef, result: BlobState) {
        when (result) {
            is PageResult -> setComposerImage(result.value as StoreAccessor)
            is BlobMissingState, is BlobCorruptState -> {
                composerImageRestoreInvalid = true
                showComposerError(target, R.string.status_image_lease_pending)
            }
            else -> showComposerError(target, R.string.status_reopen_conversation_composer)
        }
    }

    /**
     * Loads the thread timeline. While the list is still empty, a cached state for the thread is
     * bound at once; otherwise, when asked, the loading view shows. The previous load is cancelled
     * and DraftRestoreJob loads the state fresh.
     */
    fun loadTimeline(showLoading: Boolean, scrollToEnd: Boolean) {
        val inputs = conversation ?: return
        val threadId = inputs.threadId
        timelineJob?.cancel(null)
        val adapterEmpty = messageAdapter.itemCount == 0
        val draft: ComposerDraft? = if (adapterEmpty) {
            // The cache is shared, so reads and writes go through its lock.
            synchronized(DraftCache.lock) {
                DraftCache.cache[threadId]
            }
        } else {
            null
        }
        if (draft != null) {
            showTimeline(draft, scrollToEnd)
        } else if (showLoading && adapterEmpty) {
            binding.loadingView.setVisibility(View.VISIBLE)
            binding.messageList.setVisibility(View.GONE)
            binding.emptyView.setVisibility(View.GONE)
            binding.errorView.setVisibility(View.GONE)
        }
        timelineJob = lifecycleScope.launch {
            loadThreadTimeline(threadId, scrollToEnd, draft)
        }
    }

    fun refreshMessages(isInitialLoad: Boolean, deleteExisting: Boolean) {
        // Dropping the cached timeline first keeps loadTimeline from showing rows that are gone.
        val inputs = conversation
        if (deleteExisting && inputs != null) {
            synchronized(DraftCache.lock) {
                DraftCache.cache.remove(inputs.threadId)
            }
        }
        // The first load shows the loading view and starts at the latest message.
        loadTimeline(isInitialLoad, isInitialLoad)
    }

    private fun showTimeline(draft: ComposerDraft, scrollToEnd: Boolean) {
        bindConversationState(draft, scrollToEnd)
    }

    private suspend fun loadThreadTimeline(threadId: Long, scrollToEnd: Boolean, draft: ComposerDraft?) {
        // The job is captured so the finally can tell whether timelineJob still points at this
        // load.
        val job = currentCoroutineContext()[Job]
        try {
            DraftRestoreJob(this, threadId, scrollToEnd, draft)()
        } finally {
            // Only this load clears the handle; a newer load has already replaced it.
            if (timelineJob === job) {
                timelineJob = null
            }
        }
    }

    /**
     * The latest position is items.size - 1, so 12 rows scroll to position 11; an empty list does
     * not scroll.
     */
    private fun applyScrollTarget(target: Any, items: List<*>) {
        when (target) {
            LatestMessage -> if (items.isNotEmpty()) binding.messageList.scrollToPosition(items.size - 1)
            is AdapterMessage -> binding.messageList.scrollToPosition(target.adapterPosition)
            else -> Unit
        }
    }

    private suspend fun markConversationRead(threadId: Long) {
        NotificationCancelJob(this, threadId).run()
    }

    /**
     * Handed to ConversationRepository in onCreate as its change callback; it reloads without the
     * loading view.
     */
    private fun onTimelineProviderChanged() {
        scheduleRefresh(false)
    }

    /**
     * Only READ_SMS is checked; onCreate and onResume leave the screen without it.
     */
    private fun hasSmsPermissions(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED

    private suspend fun refreshSubscriptionState() {
        SubscriptionRefresh(this).refresh()
    }

    /**
     * Reads a direct target's MMS ownership and applies it, dropping the result when the composer
     * left target or the thread changed. An owning operation or recent operations schedule
     * recovery and block the composer, as do a block or a failed load. An editable state loads the
     * text draft, may fill an untouched composer when stillDraft and version still hold, and
     * records in directMmsEditRequired whether the resumed or saved draft needs an edit.
     */
    internal suspend fun completeMmsSend(target: DirectSms, stillDraft: Boolean, version: Long) {
        // The flags are read before the load suspends, so they describe the state this reload
        // started from.
        val blocked = directMmsOwnershipBlocked
        val editRequired = directMmsEditRequired
        val inputs = conversation ?: return
        val loaded = groupMmsComposerWorkflow.loadOwnership(threadRecipientsFor(inputs.threadId, target))
        if (currentDraftKey != target) return
        val loadedInputs = conversation ?: return
        if (loadedInputs.threadId != inputs.threadId) return

        when (loaded) {
            is OperationOwned -> {
                val workflow = groupMmsComposerWorkflow
                val token = loaded.operation.key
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
                directMmsOwnershipBlocked = true
                showStatus(R.string.composer_message_outstanding)
                updateControls()
            }

            is BlockedState -> {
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
                if (loaded.recentOperations.isNotEmpty()) {
                    loaded.recentOperations.forEach { operation ->
                        val workflow = groupMmsComposerWorkflow
                        val token = operation.key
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

                // The text draft load suspends too, so target and thread are checked again.
                val result = draftRepository.loadDraft(inputs.threadId)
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
                            // Example: resumed MMS text "hi" with the composer showing "hi!"
                            // requires an edit, and the resumed status shows.
                            directMmsEditRequired =
                                editRequired || blocked || draft != null ||
                                (binding.messageInput.text?.toString().orEmpty()) != resumed.text
                            if (directMmsEditRequired) showStatus(R.string.composer_message_resumed) else hideSpinner()
                            updateControls()
                            return
                        }
                        // Without a resumed MMS, an edit is still needed when a saved draft exists
                        // and the composer was blocked or already needed an edit.
                        directMmsEditRequired = draft != null && (editRequired || blocked)
                        if (draft != null && stillDraft && version == draftVersion && binding.messageInput.text.isNullOrEmpty() && !composerDraftDirty) {
                            setComposerText(target, draft.body)
                        }
                        // Released from a block: the line that the blocking branch showed goes.
                        if (directMmsEditRequired) showStatus(R.string.composer_message_resumed) else if (blocked) hideSpinner()
                        updateControls()
                    }

                    is Failure -> {
                        // A failed text draft load blocks the composer only when the ownership
                        // carried a resumed draft.
                        directMmsOwnershipBlocked = loaded.draft != null
                        directMmsEditRequired = loaded.draft != null
                        showStatus(R.string.composer_draft_load_failed)
                        updateControls()
                    }
                }
            }
        }
    }

    /**
     * Routes a save by target: direct targets save text drafts, group targets group drafts.
     */
    internal suspend fun saveDraft(
        target: ConversationRef,
        body: String,
        version: Long,
        stillDraft: Boolean,
    ) {
        when (target) {
            is DirectSms -> persistTextDraft(target, body, version, stillDraft)
            is GroupMms -> persistDraft(target, body, version, stillDraft)
        }
    }

    /**
     * Saves a group draft while the body is still the composer's at version. An image staged for
     * another target, or an empty body with an image held, is not saved and says why; pending
     * image work, a loading image, a send's ticket or an invalid restore skip the save, and a
     * staged image goes through persistImageDraft. A stale-recipient promotion conflict locks the
     * composer and reloads the thread state.
     */
    internal suspend fun persistDraft(
        target: ConversationRef,
        body: String,
        version: Long,
        stillDraft: Boolean,
    ) {
        if (!isDraftDiscardable(target, body) || version != draftVersion) return
        if (binding.messageInput.text?.toString().orEmpty() != body) return
        val imageDraft = activeLoadRequest
        if (imageDraft != null && imageDraft.message != target) {
            if (stillDraft && version == draftVersion) showStatus(R.string.composer_draft_attachment_discarded)
            return
        }
        if (body.isEmpty() && (imageDraft != null || composerImageToken != null)) {
            if (stillDraft && version == draftVersion) showStatus(R.string.composer_discarded)
            return
        }
        if (hasPendingWork() || audioLauncher?.isActive == true || committedTicket != null || composerImageRestoreInvalid || !isDraftDiscardable(target, body) || version != draftVersion || binding.messageInput.text?.toString().orEmpty() != body) return
        if (imageDraft != null) {
            persistImageDraft(target, body, version, imageDraft, stillDraft)
            return
        }

        val inputs = conversation ?: return
        when (val result = groupMmsComposerWorkflow.saveDraft(
            threadRecipientsFor(inputs.threadId, target),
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
                composerDraftDirty = false
            }
            is SendFailure -> {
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
                if (version == draftVersion && currentDraftKey == target && attachmentLauncher == null && stillDraft) {
                    Log.e("ConversationActivity", "Group MMS draft persistence failed: ${result.reason}")
                    showStatus(R.string.composer_draft_save_failed)
                }
            }
            else -> {}
        }
    }

    /**
     * Saves the composer text with its image through the group coordinator. The owner comes from
     * the lease or, for a staged image, the validated owner of its target; a lease is required
     * either way, and without one the no-draft status shows when isResend. An adopted result takes
     * the new lease state and replaces the staged request with the draft's image while the request
     * is still this one and no send holds it; an ownership block locks the composer.
     */
    internal suspend fun persistImageDraft(
        sourceTarget: ComposerTarget, body: String, expectedDraftVersion: Long,
        expectedImage: ImageRequestState?, isResend: Boolean
    ) {
        val lease = composerImageLease
        // A staged image has no lease yet: its owner is the conversation owner of its target.
        val ownerKey = lease?.store?.ownerKey ?: (expectedImage as? Staged)?.let { staged ->
            conversation?.threadId?.let { (stagedImageFor(it to staged.message) as? ReadyLeaseState)?.value?.ownerKey }
        }
        val activeThreadId = conversation?.threadId
        if (lease == null || ownerKey == null || activeThreadId == null) {
            if (isResend && expectedDraftVersion == draftVersion) showStatus(R.string.mms_image_no_draft)
            return
        }

        when (val reservation = groupMmsComposerImageLeaseCoordinator.saveImageDraft(
            sourceTarget, activeThreadId to sourceTarget, ownerKey, body
        )) {
            is AdoptedImageResult -> {
                setComposerTargetState(reservation.state)
                val ownsImageRequest = activeLoadRequest == expectedImage
                val draftImage = reservation.image
                if (ownsImageRequest && committedTicket == null) {
                    // Update the draft reference only if the send has not already
                    // taken ownership of the image request.
                    activeLoadRequest = draftImage
                    updateStatusText()
                }
                if (expectedDraftVersion == draftVersion && currentDraftKey == sourceTarget &&
                    binding.messageInput.text?.toString().orEmpty() == body &&
                    activeLoadRequest == draftImage
                ) composerDraftDirty = false
            }
            is FailedWithReason -> {
                Log.e("ConversationActivity", "Group MMS image draft persistence failed: ${reservation.reason}")
                if (reservation.reason == LoadError.DRAFT_OWNERSHIP_BLOCKED) {
                    directMmsOwnershipBlocked = true
                    draftSendBlocked = true
                    draftAttachBlocked = true
                    setRefreshing(true)
                }
                if (isResend && expectedDraftVersion == draftVersion) showStatus(
                    if (reservation.reason == LoadError.DRAFT_OWNERSHIP_BLOCKED) R.string.mms_image_no_longer_available
                    else R.string.draft_save_failed
                )
            }
            else -> if (isResend && expectedDraftVersion == draftVersion) showStatus(R.string.mms_image_no_draft)
        }
        updateControls()
    }

    // Persists a text-only draft (save, or clear when the body is empty).
    internal suspend fun persistTextDraft(
        sourceTarget: DirectSms, body: String, expectedDraftVersion: Long, isResend: Boolean
    ) {
        // Skipped when saves are suppressed, the body is not the composer's for target, or a newer
        // version has started.
        if (suppressComposerDraftSave || !isDraftDiscardable(sourceTarget, body) || expectedDraftVersion != draftVersion) return
        if ((binding.messageInput.text?.toString().orEmpty()) != body) return

        val activeThreadId = conversation?.threadId ?: return
        // An empty body deletes the thread's stored draft; any other body is saved with the
        // target's address.
        val draftUpdate = if (body.isEmpty()) {
            val repository = draftRepository
            // A thread id of 0 or less is rejected as invalid input.
            if (activeThreadId <= 0L) Failure(
                InvalidInput("threadId")
            ) else repository.runOperation(
                "delete draft"
            ) { repository.deleteStoredDraft(activeThreadId) }
        } else draftRepository.saveDraft(activeThreadId, sourceTarget.address, body)
        if (draftUpdate is Saved &&
            expectedDraftVersion == draftVersion &&
            currentDraftKey == sourceTarget &&
            binding.messageInput.text?.toString().orEmpty() == body
        ) composerDraftDirty = false
        // A failure is reported only for a save that asks for it (isResend) and while no group
        // send runs.
        if (
            draftUpdate is Failure &&
            expectedDraftVersion == draftVersion && attachmentLauncher == null &&
            isResend
        ) {
            Log.e("ConversationActivity", "Draft persistence failed: ${draftUpdate.reason}")
            showStatus(R.string.draft_save_failed)
        }
    }

    /**
     * Recovers an outgoing composer image. The fence is the held request, or one built from an
     * outgoing lease (a released lease keyed by its reservation token); any other state returns.
     * The fence must be claimed (trySetActiveKey), then a gate that is READY for this snapshot
     * moves to RECOVERING under a new session. A missing lease blocks the composer, a non-outgoing
     * lease ends the recovery, and an outgoing one is queued and reconciled with the result passed
     * to onSendResult.
     */
    internal suspend fun acquireComposerImage(
        target: ComposerTarget,
        fallbackLease: ComposerImageLease?
    ) {
        val threadId = conversation?.threadId ?: return
        val pending = pendingRequest
        val lease = fallbackLease ?: composerImageLease
        val onSuccess = pending?.target ?: target
        val identity = pending ?: when (lease) {
            is OutgoingReleased, is OutgoingTransferring, is OutgoingTransferred ->
                ComposerImageOutgoingFence(
                    onSuccess,
                    lease.store.ownerKey,
                    if (lease is OutgoingReleased) lease.reservation.token else lease.store.token,
                )
            else -> return
        }
        if (!trySetActiveKey(identity)) {
            composerImageRestoreInvalid = true
            showStatus(R.string.mms_image_editor_invalid)
            return
        }
        val targetSnapshot = toDraftSnapshot(identity)
        val attachedImage = capabilityChecker
        // Only a gate that is READY for this snapshot may start a recovery.
        val activeSession = if (
            attachedImage.snapshot == targetSnapshot && attachedImage.runtimeState == LeaseGateState.READY
        ) {
            attachedImage.generation += 1L
            DirectSmsMmsActiveSession(targetSnapshot).also {
                attachedImage.session = it
                attachedImage.runtimeState = LeaseGateState.RECOVERING
            }
        } else null
        // Without a session no recovery starts.
        if (activeSession == null) return

        try {
            val hydrated = composerImageLeaseStore.lookupLeaseFor(identity.sourceOwnerKey, identity.imageToken)
            if (hydrated == AbsentOutcome) {
                // A session replaced while the lookup suspended leaves its successor alone.
                if (!attachedImage.isCurrent(activeSession)) return
                attachedImage.session = null
                attachedImage.runtimeState = LeaseGateState.MISSING
                composerImageRestoreInvalid = true
                directMmsOwnershipBlocked = true
                draftSendBlocked = true
                setRefreshing(true)
                showStatus(R.string.mms_image_no_longer_available)
                return
            }
            val store = (hydrated as? PageResult)?.value as ComposerImageLease?
            if (store !is OutgoingTransferring && store !is OutgoingTransferred && store !is OutgoingReleased) {
                if (attachedImage.release(activeSession)) {
                    composerImageRestoreInvalid = true
                    showStatus(R.string.mms_image_no_longer_available)
                }
                return
            }
            if (queueLeaseTarget(onSuccess, store)) {
                val status = groupMmsComposerImageOutgoingCoordinator.reconcileOutgoing(
                    threadId to onSuccess, identity.sourceOwnerKey, store
                )
                onSendResult(onSuccess, status, identity)
                return
            }
            if (attachedImage.release(activeSession)) {
                composerImageRestoreInvalid = true
                showStatus(R.string.mms_image_editor_invalid)
            }
        } finally {
            // The finally releases the session on every exit, including cancellation.
            attachedImage.release(activeSession)
        }
    }

    // region A (session 4)
    /**
     * Imports the image picked for [leaseTarget]'s group [target] (ComposerResultHandler) under the
     * gate ticket [slot]: a lease is reserved for the thread's image owner, ComposerImageProvider
     * copies the image into the private store under it (JPEG, at most 8 MiB), and it becomes the
     * composer's image. A newer ticket makes the load stale after any suspension; the ticket is
     * given back on every exit, and a failed load leaves no image handoff pending.
     */
    internal suspend fun loadPickedImage(
        leaseTarget: GroupMmsComposerLeaseTarget,
        request: MediaRequest,
        slot: GateLeaseGranted,
        target: ComposerTarget,
        uri: Uri,
    ) {
        val ticket = slot.ticket
        var attached = false
        try {
            val reserved = composerImageLeaseStore.reserve(leaseTarget.ownerKey, leaseTarget.binding, request.fingerprint)
            // The reserve suspended; a newer ticket means another pick has superseded this one.
            if (!imageLeaseGate.isCurrent(ticket)) return
            val state = when (val lease = (reserved as? LeaseGranted)?.value) {
                is LeaseHandle -> {
                    // The provider's type wins; the request's content type is used when the
                    // provider names none.
                    val type = contentResolver.getType(uri) ?: request.contentType
                    when (val outcome = composerImageCoordinator.openImage(lease.reservation, uri, type)) {
                        is ImportedState -> outcome.state
                        else -> {
                            if (imageLeaseGate.isCurrent(ticket)) showComposerError(target, pickedImageError(outcome))
                            return
                        }
                    }
                }
                // Imported by an earlier pick of the same image for this thread.
                is BlobCommitted -> lease
                else -> {
                    showComposerError(target, R.string.image_load_failed)
                    return
                }
            }
            // The ticket must bind to the image's key and the gate must grant the composer claim
            // before the image is shown.
            if (!imageLeaseGate.bind(ticket, toLeaseKey(target, state)) ||
                !imageLeaseGate.claim(composerImageClaimOf(target, state))
            ) return
            applyComposerImage(target, state)
            composerImageOwner = state.store.ownerKey
            composerImageTarget = target
            attached = true
        } finally {
            // The ticket goes back to the gate in every case, and a failed load also forgets the
            // pending target.
            releaseLease(ticket)
            if (!attached && pendingImageTarget == target) pendingImageTarget = null
            updateStatusText()
            updateControls()
        }
    }

    /** The message for a picked image the import refused: its type or size, else a failed load. */
    private fun pickedImageError(outcome: Any): Int =
        when (((outcome as? RejectedState)?.reason as? SourceState)?.reason) {
            // An unsupported uri or type reads as an invalid request and an exceeded size limit as
            // too large.
            UnsupportedUri, is UnsupportedMimeType -> R.string.image_request_invalid
            is SizeLimitExceededObserved -> R.string.composer_image_too_large
            else -> R.string.image_load_failed
        }

    /**
     * Imports the image picked for a direct [target] as its pending file, which a direct MMS
     * carries (a direct thread binds no image lease). [pendingImport] marks the import while it
     * reads; the file is kept only while the composer is still on [target] with no pending file.
     */
    internal suspend fun importPickedImage(target: DirectSms, uri: Uri) {
        val picked = AttachmentImport(target, uri)
        pendingImport = picked
        try {
            // A provider that names no type is taken at the picker's word (it asked for JPEG).
            val type = contentResolver.getType(uri) ?: "image/jpeg"
            if (type != "image/jpeg") {
                showComposerError(target, R.string.image_request_invalid)
                return
            }
            // Reading stops at MAX_DRAFT_BYTES + 1 bytes, enough to detect an oversize image
            // without reading it whole: a read of exactly that length is too large.
            val bytes = withContext(Dispatchers.IO) {
                try {
                    contentResolver.openInputStream(uri)?.use { ByteStreams.limit(it, DraftValidation.MAX_DRAFT_BYTES + 1).readBytes() }
                } catch (e: Exception) {
                    null
                }
            }
            // A newer import started during the read, so these bytes are dropped.
            if (pendingImport != picked) return
            if (bytes == null) {
                showComposerError(target, R.string.image_load_failed)
                return
            }
            if (bytes.size > DraftValidation.MAX_DRAFT_BYTES) {
                showComposerError(target, R.string.composer_image_too_large)
                return
            }
            val attachment = DraftAttachment(type, bytes)
            if (DraftValidation.validateAttachment(attachment) != null) {
                showComposerError(target, R.string.image_request_invalid)
                return
            }
            // The file is kept only while the composer is still on target and holds no file yet.
            if (currentDraftKey != target || pendingFile != null) return
            pendingFile = attachment
            updateStatusText()
            updateControls()
        } finally {
            if (pendingImport == picked) pendingImport = null
        }
    }
    // endregion

    // Restores a staged composer image whose lease is still outgoing.
    internal suspend fun restoreComposerImage(target: ComposerTarget) {
        // An outgoing request or lease resumes through acquireComposerImage.
        val lease = composerImageLease
        if (pendingRequest != null || lease is OutgoingTransferring || lease is OutgoingTransferred ||
            lease is OutgoingReleased
        ) {
            acquireComposerImage(target, null)
            return
        }
        val threadId = conversation?.threadId ?: return
        // Otherwise the thread's staged image owner is validated and its stored lease looked up; a
        // non-page result ends quietly.
        val restored = stagedImageFor(threadId to target) as? ReadyLeaseState ?: return
        val current = restored.value
        val result = composerImageLeaseStore.lookupLease(current.ownerKey)
        if (result !is PageResult) return
        val restoredStore = result.value as ComposerImageLease
        // The stored lease must carry the staged owner and binding and be transferring or
        // transferred; a released lease is not accepted on this path.
        if (
            restoredStore.store.ownerKey != current.ownerKey ||
            restoredStore.store.targetBinding != current.binding ||
            (restoredStore !is OutgoingTransferring && restoredStore !is OutgoingTransferred)
        ) return
        // The lease becomes the composer's token, owner and pending target, is queued, and then
        // recovered.
        composerImageToken = restoredStore.store.token
        composerImageLeaseOwner = restoredStore.store.ownerKey
        pendingImageTarget = target
        queueLeaseTarget(target, restoredStore)
        acquireComposerImage(target, restoredStore)
    }

    // Resumes recovery of an in-flight composer image once no other load, lease or token is active.
    fun restoreInFlightImage() {
        // Resumes only with an in-flight target and a conversation, and while no staged item,
        // lease, token or image load competes.
        val pendingDraft = inFlightImageLease ?: return
        val conversation = this.conversation ?: return
        if (activeLoadRequest != null || composerImageLease != null || composerImageToken != null) return
        if (audioLauncher?.isActive == true) return
        // An invalid staged owner marks the restore invalid and asks for recipients; only the two
        // validation states are expected.
        val validation = stagedImageFor(conversation.threadId to pendingDraft)
        if (validation !is ReadyLeaseState) {
            if (validation is InvalidLeaseState) {
                composerImageRestoreInvalid = true
                showStatus(R.string.mms_recipient_required)
                updateControls()
                return
            }
            throw NoWhenBranchMatchedException()
        }
        // The gate's current lease must be for the same draft; a free gate is taken as an empty
        // marker for it.
        val current = imageLeaseGate.current() ?: EmptyMarker(pendingDraft)
        if (current.draft != pendingDraft) {
            composerImageRestoreInvalid = true
            showStatus(R.string.mms_recipient_required)
            return
        }
        val restoreOutcome = imageLeaseGate.transitionTo(StartMode.RECOVERY, current)
        when (restoreOutcome) {
            is TicketStartedState -> {
                val validRecipients = validation.value
                // The recovery enters the pending draft's composer under the started ticket's number.
                val ticket = ComposerTicket(restoreOutcome.ticket.first.id, pendingDraft)
                imageLeaseGate.active = ticket
                // The restore runs as audioLauncher, which keeps the controls off until it ends.
                audioLauncher =
                    lifecycleScope.launch {
                        restoreComposerImage(pendingDraft, validRecipients.draftTarget, draftVersion, ticket)
                    }
            }
            TicketNotStarted -> return
            else -> throw NoWhenBranchMatchedException()
        }
        updateControls()
    }

    // Releases the composer image held under the given lease, acquiring a blob-only release lease when none is given.
    internal suspend fun releaseComposerImage(act: StoreAccessor, lease: ThreadPair?): Boolean {
        // Releases the private blob of the given lease state. The draft is the first known of: the
        // ticket's draft, the gate's current draft, the pending or in-flight image target, the
        // staged item's target, or the group composer target; with none, false.
        val draft = lease?.second?.draft
            ?: imageLeaseGate.current()?.draft
            ?: pendingImageTarget
            ?: inFlightImageLease
            ?: activeLoadRequest?.message
            ?: currentDraftKey as? GroupMms ?: return false
        val leaseKey = toLeaseKey(draft, act)

        // Without a given ticket, a blob-only release ticket is started for the lease key, which
        // the gate may refuse.
        val ticket =
            lease
                ?: run {
                    if (!imageLeaseGate.canAcquire(toLeaseKey(draft, act))) return false
                    when (val start = imageLeaseGate.transitionTo(StartMode.BLOB_ONLY_RELEASE, leaseKey)) {
                        is TicketStartedState -> start.ticket
                        TicketNotStarted -> return false
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
        // The ticket is rebound to this lease's key, and the gate must then decide a blob-only
        // release.
        if (!imageLeaseGate.replaceTicket(ticket, leaseKey)) {
            releaseLease(ticket)
            return false
        }

        if (imageLeaseGate.applyRelease(ticket, toLeaseSource(act, true), ReleaseRequested, currentDraftKey as? GroupMms) !is NeedsBlobOnlyRelease) {
            releaseLease(ticket)
            return false
        }

        // Private leases and committed blobs are committed first; any other state is taken as it
        // is.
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

        // A pending lease with no source, body or planned output has its removal confirmed by
        // callback identity; a pending lease with any of them fails.
        val leaseLike =
            when (handledAsBlob) {
                is PendingLease ->
                    if (handledAsBlob.source == null &&
                        handledAsBlob.body == null &&
                        handledAsBlob.plannedOutput == null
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

        // Only a removal confirmed by callback identity may have its blob released.
        val confirmed = leaseLike as? RemovalConfirmed
            ?: run {
                releaseLease(ticket)
                return false
            }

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

        // On success the ticket is settled rather than released, and true is returned only for a
        // LeaseReleased result.
        val outgoingRelease =
            imageLeaseGate.settle(ticket, ProcessOutcome.LEASE_RELEASED, draft = currentDraftKey as? GroupMms)
                as? LeaseReleased
        return outgoingRelease != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hasSavedState = savedInstanceState != null
        // The image store, lease store and image provider are built first, each wrapping the ones
        // before it.
        composerImageStore = LeaseReleaser(this)
        composerImageLeaseStore = ImageLeaseStore(this, composerImageStore)
        composerImageCoordinator =
            ComposerImageProvider(contentResolver, composerImageStore, composerImageLeaseStore)
        // Saved image state is read first: picker, pending and in-flight targets, then the token
        // and owner, which must be present together and name a lease the retained gate still
        // holds.
        savedInstanceState?.let {
            composerImageRestoreInvalid =
                it.getBoolean("conversation.composer_image_restore_invalid", false)
            imagePickerTarget =
                restoreTarget(
                    it,
                    "conversation.image_picker_type",
                    "conversation.image_picker_direct_address",
                    "conversation.image_picker_thread_id",
                    "conversation.image_picker_recipients",
                )
            pendingImageTarget =
                restoreTarget(
                    it,
                    "conversation.pending_image_type",
                    "conversation.pending_image_direct_address",
                    "conversation.pending_image_thread_id",
                    "conversation.pending_image_recipients",
                )
            val inFlightTarget =
                restoreTarget(
                    it,
                    "conversation.in_flight_image_lease_type",
                    "conversation.in_flight_image_lease_direct_address",
                    "conversation.in_flight_image_lease_thread_id",
                    "conversation.in_flight_image_lease_recipients",
                )
            // A type tag that did not rebuild into a target means the saved in-flight lease is
            // lost.
            if (inFlightTarget != null) {
                inFlightImageLease = inFlightTarget
            } else if (it.getString("conversation.in_flight_image_lease_type") != null) {
                composerImageRestoreInvalid = true
            }
            composerImageSaved = it.getBoolean("conversation.composer_image_saved", false)
            if (composerImageSaved) {
                val hasStoredToken = it.containsKey("conversation.composer_image_token")
                val hasStoredOwner = it.containsKey("conversation.composer_image_lease_owner")
                // A token without an owner, or the reverse, cannot name a lease.
                if (hasStoredToken != hasStoredOwner) {
                    composerImageToken = null
                    composerImageLeaseOwner = null
                    composerImageRestoreInvalid = true
                } else if (!hasStoredToken) {
                    val pendingLease = inFlightImageLease
                    if (pendingLease != null) {
                        val target = pendingImageTarget
                        // A lease that no longer belongs to the pending target must still be held by the gate.
                        if ((target == null || target == pendingLease) &&
                            !composerImageLeaseGate.containsLease(Marker(pendingLease))
                        ) {
                            composerImageRestoreInvalid = true
                        }
                    }
                } else {
                    composerImageToken =
                        it.getString("conversation.composer_image_token")
                            ?.let { token ->
                                try {
                                    ComposerImageToken(token)
                                } catch (e: IllegalArgumentException) {
                                    null
                                }
                            }
                    composerImageLeaseOwner =
                        it.getString("conversation.composer_image_lease_owner")
                            ?.let { owner ->
                                try {
                                    LeaseOwnerKey(owner)
                                } catch (e: IllegalArgumentException) {
                                    null
                                }
                            }
                    if ((composerImageToken == null) != (composerImageLeaseOwner == null)) {
                        composerImageToken = null
                        composerImageLeaseOwner = null
                    }
                    if (composerImageToken == null) {
                        if (::binding.isInitialized) {
                            showStatus(R.string.image_selection_unavailable)
                        }
                    }
                    composerImageRestoreInvalid =
                        composerImageRestoreInvalid || composerImageToken == null
                    val token = composerImageToken
                    val owner = composerImageLeaseOwner
                    val target = pendingImageTarget
                    if (
                        token == null ||
                            owner == null ||
                            target == null ||
                            !composerImageLeaseGate.containsLease(Lease(target, owner, token))
                    ) {
                        composerImageRestoreInvalid = true
                    }
                    // A saved outgoing fence is taken again so the recreated screen resumes the
                    // send; refused, the restore is invalid.
                    if (
                        it.getBoolean("conversation.composer_image_outgoing_fence", false)
                    ) {
                        val fenceToken = composerImageToken
                        val fenceOwner = composerImageLeaseOwner
                        val fenceTarget = pendingImageTarget
                        if (fenceToken == null || fenceOwner == null || fenceTarget == null) {
                            composerImageRestoreInvalid = true
                        } else if (
                            trySetActiveKey(
                                ComposerImageOutgoingFence(fenceTarget, fenceOwner, fenceToken),
                            )
                        ) {
                            outgoingImageFenceHeld = true
                            outgoingImageFenceRestored = true
                        } else {
                            composerImageRestoreInvalid = true
                        }
                    }
                }
            }
        }
        // Body binding: a declared but unreadable target, or a first-target wait that already had
        // a target, is invalid.
        if (savedInstanceState != null &&
            savedInstanceState.getBoolean("conversation.composer_body_binding_saved", false)
        ) {
            composerBodyAwaitingFirstTarget = savedInstanceState.getBoolean(
                "conversation.composer_body_awaiting_first_target",
                false,
            )
            composerBodyRestoreInvalid =
                savedInstanceState.getBoolean("conversation.composer_body_restore_invalid", false)
            composerDraftDirty = savedInstanceState.getBoolean("conversation.composer_draft_dirty", false)
            val declaredBodyTarget =
                savedInstanceState.getString("conversation.composer_body_target_type") != null
            composerBodyTarget =
                restoreTarget(
                    savedInstanceState,
                    "conversation.composer_body_target_type",
                    "conversation.composer_body_target_direct_address",
                    "conversation.composer_body_target_thread_id",
                    "conversation.composer_body_target_recipients",
                )
            if (declaredBodyTarget && composerBodyTarget == null) {
                composerBodyRestoreInvalid = true
            }
            // A waiting flag and a bound target cannot hold together, so the binding is dropped as
            // invalid.
            if (composerBodyAwaitingFirstTarget && composerBodyTarget != null) {
                composerBodyTarget = null
                composerBodyRestoreInvalid = true
                composerBodyAwaitingFirstTarget = false
            }
        }
        conversationState = ConversationRepository(this, ::onTimelineProviderChanged)
        // Without READ_SMS the screen leaves through finishIfIdle before the views exist, still
        // taking the intent's image token so the exit can settle the image.
        if (!hasSmsPermissions()) {
            if (!composerImageSaved) {
                (parseConversationIntent(intent) as? Valid)?.let {
                    composerImageToken = it.inputs.imageToken
                    composerImageLeaseOwner = it.inputs.leaseOwner
                }
            }
            finishIfIdle()
            return
        }
        binding = ConversationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val root: View = binding.root
        // Window insets pad the root on top of its original padding; they are requested now, or
        // once the root attaches.
        val insetsListener =
            SystemBarsInsetsListener(
                MultiFunctionReference(1, this, ConversationActivity::class.java, "onImeVisibilityChanged", "onImeVisibilityChanged(Z)V", 0, 5),
                root.paddingLeft,
                root.paddingTop,
                root.paddingRight,
                root.paddingBottom,
            )
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener)
        if (root.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(root)
        } else {
            root.addOnAttachStateChangeListener(ViewAttachListener(root, 0))
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Shown only now that the views exist; the Bundle restore above could not show it.
        if (composerImageRestoreInvalid) {
            showStatus(R.string.image_selection_unavailable)
        }
        draftRepository = SmsDraftRepository(applicationContext)
        smsSegmentCounter = SmsSegmentCounter(applicationContext)
        outgoingMmsJournal = RecoveryStore(applicationContext)
        val appContext = applicationContext
        // The group workflow gets its own draft repository and a coordinator with its own
        // repositories; the recovery journal is shared through an ObjectRef.
        groupMmsComposerWorkflow =
            GroupMmsComposerWorkflow(
                MmsTextDraftRepository(applicationContext),
                MessageCoordinator(
                    MmsTextDraftRepository(appContext),
                    OutgoingIntentSender(appContext, 24),
                    RecoveryStore(appContext.applicationContext),
                    DeliveryIssueRepository(appContext.applicationContext),
                    SharedPrefsCallbackStore(appContext),
                    MmsUtils(0),
                ),
                ObjectRef<RecoveryStore>().apply { element = outgoingMmsJournal },
                ConversationCallback(this, 5),
            )
        val senderAdapter = SenderAdapter(OutgoingIntentSender(applicationContext, 24), 21)
        val workflowHolder = ObjectRef<GroupMmsComposerWorkflow>()
        workflowHolder.element = groupMmsComposerWorkflow
        draftComposer = MessageHandler(senderAdapter, workflowHolder, draftRepository)
        groupMmsComposerImageLeaseCoordinator =
            GroupMmsComposerImageLeaseCoordinator(composerImageLeaseStore, composerImageStore, groupMmsComposerWorkflow)
        groupMmsComposerImageOutgoingCoordinator =
            GroupMmsComposerImageOutgoingCoordinator(composerImageLeaseStore, groupMmsComposerWorkflow)
        audioSession =
            MessagingHelper(
                composerImageLeaseStore,
                ConversationCallback(groupMmsComposerWorkflow),
                outgoingMmsJournal,
            )
        attachmentLoader =
            MessageHandler(
                applicationContext,
                SmsProvider(applicationContext),
            )
        composerController = SmsHelper(applicationContext, 1)
        messageHandler = MessageHandler(this, 17)
        draftStore = SubscriptionReader(this)
        simPreferences = SimPreferences(this)
        messageAdapter = ThreadAdapter(MultiFunctionReference(1, this, ConversationActivity::class.java, "retryMessage", "retryMessage(J)V", 0, 6))
        // stackFromEnd fills the list from its bottom, so a short thread sits above the composer.
        binding.messageList.layoutManager = LinearLayoutManager(this).also {
            it.stackFromEnd = true
        }
        binding.messageList.adapter = messageAdapter
        binding.messageList.addOnScrollListener(ScrollbarListener(this, 1))
        binding.sendButton.setOnClickListener(ConversationActionListener(this, 0))
        binding.addAttachmentFrame.setOnClickListener(ConversationActionListener(this, 1))
        binding.imagePreviewFrame.setOnClickListener(ConversationActionListener(this, 2))
        binding.collapseButton.setOnClickListener(ConversationActionListener(this, 3))
        binding.optionsButton.setOnClickListener(ConversationActionListener(this, 4))
        binding.voiceMemoButton.setOnClickListener(ConversationActionListener(this, 5))
        binding.attachmentButton.setOnClickListener(ConversationActionListener(this, 6))
        binding.composerInput.addTextChangedListener(ComposeTextWatcher(this))
        onBackPressedDispatcher.addCallback(this, BackCancelHandler(this, 1))

        // An invalid intent shows only the error state. A valid one records its inputs, takes its
        // image token unless the Bundle already gave one, seeds shared text as unbound and dirty,
        // refreshes the SIMs and starts the first timeline load.
        when (
            val parsed = parseConversationIntent(intent)
        ) {
            MissingThreadId, MissingTargetMessage, InvalidImageToken, NoConversation -> {
                binding.toolbarTitle.text = getString(R.string.default_title)
                binding.loadingProgress.visibility = View.GONE
                binding.messageList.visibility = View.GONE
                binding.emptyText.visibility = View.GONE
                binding.errorState.visibility = View.VISIBLE
                binding.statusBanner.visibility = View.GONE
            }
            is Valid -> {
                val inputs = parsed.inputs
                conversation = inputs
                requestTimestamp = inputs.targetMessageId
                hasRequestTimestamp = requestTimestamp != null
                currentDraftKey = null
                composerImageFlag = false
                if (!composerImageSaved) {
                    composerImageToken = inputs.imageToken
                    composerImageLeaseOwner = inputs.leaseOwner
                }
                subscriptionId = inputs.subscriptionId
                binding.toolbarTitle.text = inputs.title
                    ?: inputs.address
                    ?: getString(R.string.default_title)
                binding.statusBanner.visibility = View.GONE
                if (!hasSavedState) {
                    val sharedText = inputs.initialBody
                    if (!sharedText.isNullOrEmpty()) {
                        composerBodyTarget = null
                        composerBodyAwaitingFirstTarget = true
                        composerBodyRestoreInvalid = false
                        composerDraftDirty = true
                        // Muted as every programmatic text is: the watcher would take it for an edit
                        // of no conversation yet; bindConversationState binds it to the opened one.
                        suppressTextWatcher = true
                        binding.composerInput.setText(sharedText)
                        suppressTextWatcher = false
                        binding.composerInput.setSelection(sharedText.length)
                    }
                }
                lifecycleScope.launch {
                    refreshSubscriptionState()
                }
                // A requested message drops the cached timeline, so it is searched for in fresh
                // rows.
                refreshMessages(true, hasRequestTimestamp)
            }
        }
    }

  /**
   * Cancels the screen's jobs and stops any recording, deleting its unfinished file; the adapter's
   * player is released only when the adapter exists.
   */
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
      if (!session.stopped) {
        session.stopped = true
        try {
          recorder.stop()
        } catch (_: RuntimeException) {
        }
        recorder.release()
        session.outputFile.delete()
      }
    }
    activeRecorder = null
    // Without SMS permissions onCreate stops before the list and its adapter exist.
    if (::messageAdapter.isInitialized) messageAdapter.attachmentPlayer.release()
    super.onDestroy()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The home (up) arrow leaves as Back does; other items get the default handling.
    if (item.itemId == android.R.id.home) {
      submitDraft()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onRestoreInstanceState(savedInstanceState: Bundle) {
    super.onRestoreInstanceState(savedInstanceState)
    // Without SMS permissions onCreate stops before the views exist and the screen is leaving.
    if (!::binding.isInitialized) return
    if (savedInstanceState.getBoolean("conversation.send_in_flight")) {
      // The restored text went out with the send under way: the composer starts clean.
      suppressTextWatcher = true
      binding.composerInput.text?.clear()
      suppressTextWatcher = false
      composerDraftDirty = false
    }
    // The restored body's binding: text waiting for a first target takes the current one, and
    // otherwise a missing target marks it invalid; a clean empty body binds to the current target,
    // and a dirty empty one without a target is invalid.
    val body = binding.composerInput.text?.toString().orEmpty()
    if (body.isNotEmpty()) {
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
    // A group composer that was blocked stays blocked as needing an edit, and its old send job is
    // dropped.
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
    // Binds now run normally; the restored target reloads its image and, when the body is its own,
    // its draft, restoring only into a clean empty composer.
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
        startSend(restoredDraft, body.isEmpty() && !composerDraftDirty)
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Permissions can be revoked while the screen is away; it then leaves.
    if (!hasSmsPermissions()) {
      finishIfIdle()
      return
    }
    isFinishing = false
    val retryPost = pendingRequest
    // A held outgoing fence with no group send resumes its load before anything else.
    if (retryPost != null && attachmentLauncher == null) {
      startLoad(retryPost)
      return
    }
    val recipientTarget = currentDraftKey
    // A blocked group or direct composer reads its state again, so an operation that has finished
    // releases it.
    when {
      recipientTarget is GroupMms && isLoading && attachmentLauncher == null -> startSend(recipientTarget, false)
      recipientTarget is DirectSms && directMmsOwnershipBlocked && attachmentLauncher == null -> startSend(recipientTarget, false)
    }
  }

  @Deprecated("Kept for the gate, which has no saved state of its own")
  override fun onRetainCustomNonConfigurationInstance(): Any = imageLeaseGate

  override fun onSaveInstanceState(outState: Bundle) {
    // A send under way takes the composer's text and image with it: neither is saved as the
    // composer's, and the restored screen's draft load brings back what the send leaves.
    val sending = sendJob?.isActive == true
    val loadedRequest = activeLoadRequest as? Staged
    val loadedStore = composerImageLease?.store
    val gateState = imageLeaseGate.state
    // An outgoing fence wins; otherwise the gate state, and only without one the loaded image.
    val savedComposerImageToken: ComposerImageToken? =
      if (sending) null else pendingRequest?.imageToken
        ?: when (gateState) {
          is Lease -> gateState.token
          is Marker -> null
          null -> loadedStore?.token ?: if (loadedRequest != null) loadedRequest.descriptor.token else composerImageToken
        }
    val savedComposerImageLeaseOwner: LeaseOwnerKey? =
      if (sending) null else pendingRequest?.sourceOwnerKey
        ?: when (gateState) {
          is Lease -> gateState.ownerKey
          is Marker -> null
          null ->
            if (loadedStore != null) {
              val loadedReleased = composerImageLease as? OutgoingReleased
              loadedReleased?.sourceOwnerKey ?: loadedStore.ownerKey ?: composerImageLeaseOwner
            } else {
              composerImageLeaseOwner
            }
        }
    val savedDraftTarget: ComposerTarget? =
      pendingRequest?.target
        ?: if (gateState != null) gateState.target else (activeLoadRequest?.message ?: pendingImageTarget)
    // Saving an image token cancels the send and marks the screen finishing, which holds back
    // onStop's group draft save.
    if (savedComposerImageToken != null) {
      sendJob?.cancel()
      sendJob = null
      isFinishing = true
    }
    // These flags make the recreated screen start blocked when a send, a load or a block was under
    // way.
    outState.putBoolean("conversation.group_mms_edit_required", draftAttachBlocked || isLoading || attachmentLauncher != null && currentDraftKey is GroupMms)
    outState.putBoolean("conversation.direct_mms_edit_required", directMmsEditRequired || attachmentsLocked)
    outState.putBoolean("conversation.direct_mms_ownership_blocked", directMmsOwnershipBlocked || deferSend)
    outState.putBoolean("conversation.composer_body_binding_saved", true)
    outState.putBoolean("conversation.send_in_flight", sending)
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
    // A marker gate state names the in-flight target; otherwise the field's own target is saved.
    saveTarget(outState, gateMarker?.target ?: inFlightImageLease, "conversation.in_flight_image_lease_type", "conversation.in_flight_image_lease_direct_address", "conversation.in_flight_image_lease_thread_id", "conversation.in_flight_image_lease_recipients")
    saveTarget(outState, savedDraftTarget, "conversation.pending_image_type", "conversation.pending_image_direct_address", "conversation.pending_image_thread_id", "conversation.pending_image_recipients")
    super.onSaveInstanceState(outState)
  }

  override fun onStart() {
    super.onStart()
    // Observes SMS and MMS rows, with loading marking the observer as registered. A
    // SecurityException on either registration undoes it and shows the loading view.
    if (conversation != null) {
      val model = timelineController
      val observer = model.refreshRunnable
      val resolver = model.contentResolver
      if (!model.loading) {
        try {
          resolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, observer)
          try {
            resolver.registerContentObserver(Telephony.Mms.CONTENT_URI, true, observer)
            model.loading = true
          } catch (_: SecurityException) {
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
    // Saves a dirty draft when the body's owner is idle: a direct owner with no send and no block,
    // a group owner with no load, send, block, recording, in-flight lease, outgoing load or
    // pending finish. The save gets a new version, so older saves drop their results, and it joins
    // the previous save.
    val activeRecipient = composerBodyOwner()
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
    if (composerDraftDirty && idleState && !composerImageRestoreInvalid) {
      val draftText = binding.composerInput.text?.toString().orEmpty()
      val persistentDraft = composerBodyOwner()
      if (persistentDraft != null && isDraftDiscardable(persistentDraft, draftText)) {
        val saveJob = composerSendJob
        val requestedSaveVersion = ++draftVersion
        composerSendJob =
          when (persistentDraft) {
            // A direct draft waits for the previous save too: cancelling it did not stop a provider
            // write already under way, so both wrote at once and the thread kept two drafts.
            is DirectSms ->
              lifecycleScope.launch {
                saveJob?.join()
                saveDraft(persistentDraft, draftText, requestedSaveVersion, false)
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
    // The observer is unregistered while stopped; onStart registers it again.
    val model = timelineController
    if (model.loading) {
      model.contentResolver.unregisterContentObserver(model.refreshRunnable)
      model.loading = false
    }
    if (::messageAdapter.isInitialized) messageAdapter.attachmentPlayer.release()
    super.onStop()
  }

  /** Up leaves the conversation as Back does: the draft and the composer image are settled first. */
  fun submitDraft() {
    leaveConversation()
  }

  internal fun setComposerTargetState(state: StoreAccessor) {
    // A released outgoing lease is owned by its source owner; any other state by its store owner.
    composerImageLease = state
    composerImageLeaseOwner =
      if (state is OutgoingReleased) {
        state.sourceOwnerKey
      } else {
        state.store.ownerKey
      }
    // An adopted lease supersedes the in-flight marker restored from the Bundle.
    inFlightImageLease = null
  }

    // Every suspension may outlive the lease, so the ticket is re-checked after each one.
    suspend fun adoptGroupMmsImageLease(target: ComposerTarget, providedTicket: ImageLeaseTicket?): Boolean {
        // Adopts target's provider-backed draft image through the gate and then releases it,
        // answering true when the gate recorded the end (or the draft had no recipients). The
        // gate's owner must be target's; a removal ticket is acquired unless one is given. The
        // gate first transitions as missing, and a leftover full lease is ended as missing and a
        // fresh ticket taken.
        val liveConversation = conversation ?: return false
        val owner = imageLeaseGate.currentOwner ?: TargetLeaseOwner(target)
        if (owner.target != target) return false
        var ticket: ImageLeaseTicket = providedTicket ?: when (val request = imageLeaseGate.acquire(LeaseAction.REMOVE, owner)) {
            is GateLeaseGranted -> request.ticket
            LeaseDenied -> return false
        }
        if (!imageLeaseGate.isCurrent(ticket) || ticket.owner.target != target) return false
        val transition = imageLeaseGate.transition(
            ticket,
            ImageBacking.MISSING,
            NoAction,
            currentTarget as? ConversationTarget,
        )
        if (transition !is ImageMissing || transition.target != target) {
            releaseLease(ticket)
            return false
        }
        if (owner is ImageLeaseKey) {
            if (imageLeaseGate.end(ticket, LeaseEndReason.LEASE_MISSING, currentTarget as? ConversationTarget) !is LeaseEnded) {
                return false
            }
            tryClearState()
            ticket = when (val request = imageLeaseGate.acquire(LeaseAction.REMOVE, TargetLeaseOwner(target))) {
                is GateLeaseGranted -> request.ticket
                LeaseDenied -> return false
            }
        }
        queuedLease = null
        leaseTarget = target

        // The stored group draft must load; a draft without recipients ends the lease as missing
        // and clears the composer image.
        val loaded = groupMmsComposerWorkflow.loadDraft(draftKey(liveConversation.threadId, target))
        if (loaded !is DraftLoaded) {
            releaseLease(ticket)
            return false
        }
        val draft = loaded.draft
        if (!imageLeaseGate.isCurrent(ticket)) return false
        if (draft == null || draft.recipients.isEmpty()) {
            if (imageLeaseGate.end(ticket, LeaseEndReason.LEASE_MISSING, currentTarget as? ConversationTarget) is LeaseEnded) {
                tryClearState()
                return true
            }
            return false
        }

        // The draft's staged image, its validated owner's stored reservation and the staged source
        // and part must agree, with no reservation error.
        val stagedState = stagingState(draftKey(liveConversation.threadId, target)) as? StagedImage
        if (stagedState == null) {
            releaseLease(ticket)
            return false
        }
        val staged = stagedState.image
        leaseTarget = target
        val ready = (stagedImageFor(liveConversation.threadId to target) as? ReadyLeaseState)?.value
        val stored = ready?.let {
            reservationOf(staged, composerImageLeaseStore.lookupLease(it.ownerKey))
        }
        if (stored !is LeaseStored) {
            releaseLease(ticket)
            return false
        }
        val reservation = stored.value
        if (!imageLeaseGate.isCurrent(ticket)) return false
        if (reservation.details.sourceUri != staged.sourceUri ||
            reservation.details.part != staged.part ||
            reservation.details.error != null
        ) {
            releaseLease(ticket)
            return false
        }
        val reservationKey = toLeaseKey(target, reservation.state)
        if (!imageLeaseGate.bind(ticket, reservationKey)) {
            releaseLease(ticket)
            return false
        }
        setComposerTargetState(reservation.state)
        reservedImageLeaseId = reservation.details.imageId
        reservedImageTarget = target

        // A provider-backed reservation adopts its provider image, released or failed reservations
        // stop, and any other adopts the private image.
        val adoption = when (reservation) {
            is ProviderBackedReservation -> groupMmsComposerImageLeaseCoordinator.adoptProviderImage(
                target,
                draftKey(liveConversation.threadId, target),
                reservation.image.id,
            )
            is ReleasedReservation, is FailedReservation -> {
                releaseLease(ticket)
                return false
            }
            else -> groupMmsComposerImageLeaseCoordinator.adoptImage(
                target,
                draftKey(liveConversation.threadId, target),
                reservation.details.imageId,
            )
        }
        if (!imageLeaseGate.isCurrent(ticket)) return false
        val adopted = adoption as? ImageAdopted
        if (adopted == null) {
            releaseLease(ticket)
            return false
        }
        val adoptedReservation = adopted.reservation
        // The adoption must match the draft's image identity, content id and recipient list; any
        // mismatch gives the ticket back.
        if (imageIdentity(draft.attachment) != adoptedReservation.identity) {
            releaseLease(ticket)
            return false
        }
        if (contentReference(draft.contentLocation)?.contentId != adoptedReservation.contentId ||
            draft.recipients.toList() != adopted.message.recipients
        ) {
            releaseLease(ticket)
            return false
        }
        val adoptedKey = toLeaseKey(target, adoptedReservation.state)
        if (!imageLeaseGate.bind(ticket, adoptedKey)) {
            releaseLease(ticket)
            return false
        }
        // The gate must bind the adopted key as provider-backed.
        if (imageLeaseGate.transition(
                ticket,
                ImageBacking.PROVIDER_BACKED,
                NoAction,
                currentTarget as? ConversationTarget,
            ) != ImageBound(adoptedKey)
        ) {
            releaseLease(ticket)
            return false
        }
        applyComposerImage(target, adoptedReservation.state)
        pendingImageTarget = target

        // The draft is loaded again after adoption and checked once more before the private image
        // is released.
        val reloaded = (groupMmsComposerWorkflow.loadDraft(draftKey(liveConversation.threadId, target)) as? DraftLoaded)?.draft
        if (reloaded == null) {
            releaseLease(ticket)
            return false
        }
        if (!imageLeaseGate.isCurrent(ticket)) return false
        if (imageIdentity(reloaded.attachment) != adopted.reservation.identity ||
            reloaded.recipients.toList() != adopted.message.recipients
        ) {
            releaseLease(ticket)
            return false
        }
        val released = groupMmsComposerImageLeaseCoordinator.releaseImage(
            target,
            draftKey(liveConversation.threadId, target),
            adopted.reservation.image.id,
            reloaded.contentLocation,
        )
        // Only an ImageReleased result on a current ticket ends the lease as released.
        if (released is ImageReleased && imageLeaseGate.isCurrent(ticket)) {
            if (imageLeaseGate.end(ticket, LeaseEndReason.LEASE_RELEASED, currentTarget as? ConversationTarget) !is LeaseEnded) {
                return false
            }
            tryClearState()
            return true
        }
        releaseLease(ticket)
        return false
    }

    /** Empties the composer's image preview and hides it, once the image is removed. */
    fun clearImagePreview() {
        binding.imagePreviewFrame.removeAllViews()
        binding.imagePreviewFrame.visibility = View.GONE
    }

    fun updateAttachmentViews() {
        // A recording shows m:ss from recordingSeconds, so 75 seconds shows "1:15"; a kept memo
        // shows its size and format, and the two panels never show together.
        val recording = activeRecorder != null
        binding.recordingPanel.visibility = if (recording) View.VISIBLE else View.GONE
        if (recording) {
            val seconds = recordingSeconds
            val minutes = seconds / 60
            val remainder = seconds % 60
            binding.recordingTime.text = getString(
                R.string.conservative_conversation_audio_recording_indicator,
                "%d:%02d".format(minutes, remainder),
            )
        }
        val draft = audioDraft
        binding.audioDraftPanel.visibility = if (recording || draft == null) View.GONE else View.VISIBLE
        if (!recording && draft != null) {
            val size = Formatter.formatShortFileSize(this, draft.getData().size.toLong())
            // audio/amr is labelled AMR; any other type, including the recorder's audio/3gpp, is
            // labelled 3GPP.
            val format = if (draft.contentType == "audio/amr") "AMR" else "3GPP"
            binding.audioDraftLabel.text = getString(R.string.audio_draft_description, size, format)
        }
    }

    /**
     * Claims [fence] as the screen's outgoing image key: the conversation gate then serves its draft
     * snapshot. A gate already serving another snapshot refuses it and is left untouched.
     */
    internal fun trySetActiveKey(fence: ComposerImageOutgoingFence): Boolean {
        val gate = capabilityChecker
        val snapshot = toDraftSnapshot(fence)
        val held = gate.snapshot
        // A free gate takes this snapshot and becomes READY; the same snapshot again keeps its
        // current state.
        if (held != null && held != snapshot) return false
        if (held == null) {
            gate.snapshot = snapshot
            gate.runtimeState = LeaseGateState.READY
        }
        pendingRequest = fence
        return true
    }

    /**
     * Queues [target]'s adopted or outgoing [lease] for recovery, holding it aside (not applied to
     * the composer); false while another target's lease is queued.
     */
    internal fun queueLeaseTarget(target: ComposerTarget, lease: StoreAccessor): Boolean {
        val queued = queuedLease
        // Queuing again for the same target replaces its entry.
        if (queued != null && queued.target != target) return false
        queuedLease = QueuedLease(target, LeaseAction.RESTORE)
        leaseTarget = target
        activeLease = lease
        return true
    }

    /** Gives [ticket] back to the gate unsettled, so a later acquire for this screen is not blocked. */
    internal fun releaseLease(ticket: ImageLeaseTicket): Boolean = imageLeaseGate.abandon(ticket)

    /**
     * The thread-pair form of the release above.
     */
    internal fun releaseLease(ticket: ThreadPair): Boolean = imageLeaseGate.abandon(ticket)

    fun updateControls() {
        // Recomputes the composer's controls. locked covers busy flags, draft and resend jobs,
        // group loads and a direct ownership block; mediaReady needs a target, no lock, no active
        // job and no in-flight lease; send also needs no restore for another target, a body the
        // target owns, no token, capture, invalid restore, direct image restore, required edit or
        // attachment block, and some text.
        val k: ConversationKey? = currentDraftKey
        val jobIsActive: Boolean = captureJob?.isActive == true
                || deleteJob?.isActive == true
                || loadJob?.isActive == true
        val hasInFlightLease: Boolean = inFlightImageLease != null
        val isDirect: Boolean = k is DirectConversationKey
        val metadataPending: Boolean = isDirect
                && (directMmsOwnershipBlocked || deferSend)
        val locked: Boolean = isLocked
                || draftJob != null
                || resendJob != null
                || isLoading
                || metadataPending
        // Sending is blocked while any restore still points at another target.
        val restoreBlocksSend: Boolean = activeLoadRequest?.message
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
        // Remove is offered while any image state exists or a direct file is held.
        val audioReady: Boolean = (composerRestoreActive || pendingFile != null)
        val leasePending: Boolean = isDirect
                && composerRestoreActive
        // An outgoing request the gate permits keeps the bar visible and removal usable even while
        // locked.
        val allowsSmsFallback: Boolean = pendingRequest
            ?.let { request: ComposerImageOutgoingFence -> capabilityChecker.permits(toDraftSnapshot(request)) }
            ?: false
        val hasMediaSource: Boolean = imageCapture != null
        binding.composerBar.isGone = !composerImageFlag && !allowsSmsFallback
        binding.messageInput.isEnabled = mediaReady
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
        binding.removeAttachmentButton.isEnabled = (!locked || allowsSmsFallback)
                && !jobIsActive
                && audioReady
        updateAttachmentCapacityStatus()
        binding.restoreDraftButton.isEnabled = !locked
                && audioDraft != null
        binding.captureSendButton.isEnabled = hasMediaSource
        binding.captureDiscardButton.isEnabled = hasMediaSource
    }

    // region B (session 4)
    /**
     * The image preview's removal of the composer image [token] (ConversationActionListener 2):
     * the draft save [previousSend] it detached is cancelled first, then [target]'s group draft
     * keeps only [body] and the private image is removed (adoptBlank). [request], the load the
     * removal took over as committedTicket, is let go whatever the outcome.
     */
    suspend fun discardComposerImage(
        token: ComposerImageToken,
        target: ComposerTarget?,
        request: ConversationItem?,
        body: String,
        previousSend: Job?,
    ) {
        try {
            // NonCancellable lets the removal finish even when the caller is cancelled, so a
            // cancel does not stop it midway.
            kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) {
                previousSend?.cancel()
                previousSend?.join()
                val threadId = conversation?.threadId
                if (target == null || threadId == null) {
                    showStatus(R.string.error_storage)
                    return@withContext
                }
                when (val result = groupMmsComposerImageLeaseCoordinator.adoptBlank(target, buildLeaseKey(threadId, target), token, body)) {
                    is Removed -> {
                        tryClearState()
                        composerImageLease = null
                        composerImageRestoreInvalid = false
                        if (activeLoadRequest == request) activeLoadRequest = null
                        renderComposerImage()
                    }
                    is FailedWithReason -> {
                        Log.e(TAG, "Composer image removal failed: ${result.reason}")
                        showStatus(R.string.error_storage)
                    }
                    else -> showStatus(R.string.error_storage)
                }
            }
        } finally {
            if (committedTicket == request) committedTicket = null
            loadJob = null
            updateStatusText()
            updateControls()
        }
    }
    // endregion

    fun updateStatusText() {
        val g: MediaFile? = pendingFile
        // A direct composer shows its picked file's size and pixel dimensions (0 by 0 when they
        // cannot be parsed); a group composer shows the staged request, or a restoring or
        // restore-invalid line while image state remains.
        if (currentDraftKey is DirectConversationKey) {
            binding.attachmentStatusBar.isGone = g == null
            g?.let { file: MediaFile ->
                val header: ByteArray = file.getData()
                val dimensions: ImageSize? = ImageDimensions.parse(file.contentType, header)
                binding.attachmentStatusText.text = getString(R.string.composer_status_attachment_summary,
                    Formatter.formatShortFileSize(this,
                        header.size.toLong()), dimensions?.width ?: 0, dimensions?.height ?: 0)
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
                    pending.offset.toLong()), pending.index,
                pending.count)
        }
            ?: run {
                binding.attachmentStatusText.setText(if (composerImageRestoreInvalid)
                    R.string.composer_status_restore_invalid
                else
                    R.string.composer_status_restoring_media)
            }
    }

    fun markFailed() {
        // Blocks the direct composer, marks any attachment as needing a fresh one, reports the
        // metadata failure and reloads the timeline.
        directMmsOwnershipBlocked = true
        draftAttachBlocked = true
        showStatus(R.string.conversation_metadata_failed)
        updateControls()
        refreshMessages(false, false)
    }

    fun resendMessage(message: Message, requestId: Int) {
        // Resends a failed SMS on the subscription requestId. It is refused while a draft or
        // resend job runs, while the direct composer is blocked or deferred, for a subscription
        // that is not active, or for a message not listed exactly once or not in the FAILED state.
        if (draftJob != null || resendJob != null) return

        // Retry only a failed message that is listed exactly once.
        if (directMmsOwnershipBlocked || deferSend
            || !hasErrorCode(requestId)
            || messageRecords.singleOrNull { item ->
                item.id == message.id
            } != message
            || message.state != MessageStatus.FAILED)
            return

        val completion: CompletableDeferred<Unit> = CompletableDeferred()
        // The job starts undispatched and waits until the controls reflect it.
        resendJob = lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
            completion.await()
            sendExistingMessage(message, requestId)
        }
        // updateControls sees resendJob already set and locks the composer before the resend goes
        // on.
        updateControls()
        completion.complete(Unit)
    }

    fun finishIfIdle() {
        // Leaves the screen, settling any composer image first; a running exit or delete is left
        // to finish. The pending capture, save and attachment jobs are taken for the exit, and the
        // lease key is the gate's current lease, else one built from the composer's lease or token
        // and owner, else a marker for the target; the gate is then asked for a role-loss fence on
        // it.
        if (finishJob?.isActive == true) return
        if (deleteJob?.isActive == true) return
        val captureJobToJoin: Job? = captureJob
        val sendJob: Job? = composerSendJob
        val attachmentJobToCancel: Job? = attachmentJob
        composerSendJob = null
        attachmentJob = null
        finishRequested = true
        val gate: LeaseGate = imageLeaseGate
        val current: LeaseKey? = gate.current()
        val target: ConversationKey? = current?.draft
            ?: imagePickerTarget
            ?: inFlightImageLease
            ?: (currentDraftKey as? DraftConversationKey)
        val leaseKey: LeaseKey? = target?.let { draft: ConversationKey ->
            current ?: run {
                val held: ImageLease? = composerImageLease
                if (held != null) {
                    toLeaseKey(draft, held)
                } else {
                    val token: ImageToken? = composerImageToken
                        ?: (activeLoadRequest as? ImageAttachmentRequest)?.descriptor
                            ?.token
                    val owner: ImageLeaseOwner? = composerImageLeaseOwner
                    if (token != null && owner != null)
                        ImageLeaseKey(draft, owner, token)
                    else
                        null
                }
            } ?: TargetLeaseKey(draft)
        }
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
            // CLEAR_TOP with SINGLE_TOP returns to the existing main screen and closes what sits
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            finish()
            return
        }

        finishJob = lifecycleScope.launch {
            releaseAndLeave(leaseKey, fence, target, captureJobToJoin, sendJob, attachmentJobToCancel)
        }
    }

    fun scheduleRefresh(force: Boolean) {
        // Posts a refresh to the view queue and runs it only if the composer target is unchanged
        // by then; force makes it a load with the loading view and a scroll to the end.
        if (!::binding.isInitialized) return
        val draft: ConversationKey = currentDraftKey ?: return
        binding.container
            .post {
                if (currentDraftKey == draft) refreshMessages(force, false)
            }
    }

    fun queueMessage(
        pending: DirectConversationKey,
        subject: String?,
        recordedSnapshot: Long) {
        // Saves a failed send's text back as the draft while the screen is still that request
        // (same thread, target, text and generation), with a fresh draft version.
        val current: ConversationInputs = conversation ?: return
        if (!isSameRequest(current.threadId,
                pending,
                subject,
                recordedSnapshot)
        ) return
        launchSend(subject, ++draftVersion)
    }

    fun launchSend(
        subjectDraft: String?,
        recordedSnapshot: Long) {
        // Launches a draft save of the text for the composer target at the given version. It is
        // refused without a target, during a group load, for a blocked or deferred direct target,
        // with an invalid restore or text not bound to the target, and for a group target with
        // pending image work, a loading image, a send's ticket or a staged item for another
        // target.
        val key: ConversationKey = currentDraftKey ?: return
        if (!composerImageFlag || isLoading) return
        if (key is DirectConversationKey
            && (directMmsOwnershipBlocked || deferSend)) {
            return
        }
        if (composerImageRestoreInvalid
            || !isDraftDiscardable(key,
                subjectDraft.orEmpty())) return
        if (key is DraftConversationKey) {
            val pendingWork = hasPendingWork()
            val captureInFlight = captureJob?.isActive == true
            val ticketPending = committedTicket != null
            val imageRestoreInvalid = composerImageRestoreInvalid
            if (pendingWork || captureInFlight || ticketPending
                || imageRestoreInvalid)
                return
        }
        if (key is DraftConversationKey
            && activeLoadRequest
                ?.message
                ?.let { target: ConversationKey ->
                    !target.equals(key)
                } == true) {
            return
        }
        // Only one save job is tracked: the newer one waits for the older, whose provider write may
        // be under way (a cancel does not stop it), and an older one finds its version passed.
        val previousSave = composerSendJob
        composerSendJob = lifecycleScope.launch {
            previousSave?.join()
            saveDraft(key, subjectDraft.orEmpty(), recordedSnapshot, true)
        }
    }

    /** With no image token left to load, the attachment job is dropped and the bar shows what remains. */
    private fun resetAttachmentJob() {
        attachmentJob?.cancel()
        attachmentJob = null
        updateStatusText()
        updateControls()
    }

    /**
     * The composer's one audio slot: taken by a running recording, which the voice memo button stops
     * (ConversationActionListener 5), so the button is offered only while a recording runs; a new
     * memo starts from the attach sheet, which refuses it while the slot is taken.
     */
    private fun updateAttachmentCapacityStatus() {
        binding.voiceMemoButton.isEnabled = activeRecorder != null
    }

    /**
     * The rest of [finishIfIdle]: app.messaging3.launchMain, the role-loss exit, with the jobs it
     * joins and the fence's tickets. A fence taken on a free gate holds no ticket: a recovery ticket
     * for its key is started, so the exit can still settle the image and leave.
     */
    private suspend fun releaseAndLeave(
        leaseKey: LeaseKey?,
        fence: Fence?,
        target: ConversationKey?,
        captureJob: Job?,
        sendJob: Job?,
        attachmentJob: Job?,
    ) {
        // A fence with a ticket supplies the pair; otherwise a recovery ticket is started for the
        // lease key, and a refusal from the gate leaves the pair null.
        val pair = fence?.pair ?: leaseKey?.takeIf { fence?.ticket == null }
            ?.let { (imageLeaseGate.transitionTo(StartMode.RECOVERY, it) as? TicketStartedState)?.ticket }
        launchMain(captureJob, sendJob, attachmentJob, target, pair, fence?.ticket?.let { LeaseSession(it.owner.target, it) })
    }

    /**
     * Sends a failed SMS again on [subscriptionId]: a new outbox row goes out through the platform
     * and replaces the failed row; if no new row could be written the failed one stays.
     */
    private suspend fun sendExistingMessage(message: Message, subscriptionId: Int) {
        try {
            // A blank address sends nothing and shows the error.
            val address = message.address
            val outcome = if (address.isNullOrBlank()) null else attachmentLoader.sendViaOutbox(
                app.sms.SendSmsRequest(address, message.body, subscriptionId),
            )
            // Accepted and dispatch-failed outcomes both replace the failed row, so it is deleted;
            // any other outcome keeps it.
            if (outcome is Accepted || outcome is DispatchFailed) {
                contentResolver.delete(
                    android.content.ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, message.id),
                    null,
                    null,
                )
            }
            if (outcome !is Accepted) showStatus(R.string.error_cannot_send)
        } finally {
            // The finally unlocks resends and reloads the timeline whatever the outcome, including
            // cancellation.
            resendJob = null
            updateControls()
            refreshMessages(false, false)
        }
    }
}
