package com.lannerix.jennamessages.thread

import A.MessagingHelper
import A3.MessageHandler
import B1.MessageCoordinator
import B1.OutgoingIntentSender
import I4.SenderAdapter
import K1.ConversationBinding
import K1.ListCoordinator
import L1.SimPreferences
import M1.SmsHelper
import N1.ConversationInputs
import N1.ConversationIntents
import N1.InvalidImageToken
import N1.MissingTargetMessage
import N1.MissingThreadId
import N1.NoConversation
import N1.SmsDraftRepository
import N1.SmsProvider
import N1.Valid
import O1.SharedPrefsCallbackStore
import P1.ComposerImageProvider
import P1.ComposerImageToken
import P1.ImageLeaseStore
import P1.LeaseOwnerKey
import P1.LeaseReleaser
import R1.DeliveryIssueRepository
import R1.RecoveryStore
import S1.MmsTextDraftRepository
import W1.MmsUtils
import b4.SubscriptionReader
import c3.ConversationCallback
import c3.ImageLeaseGate
import com.lannerix.jennamessages.R
import com.google.android.gms.common.api.internal.E_2
import app.messaging3.ComposeTextWatcher
import app.messaging3.ComposerImageOutgoingFence
import app.messaging3.ComposerTarget
import app.messaging3.ConversationActionListener
import app.messaging3.ConversationRepository
import app.messaging3.Lease
import app.messaging3.Marker
import app.messaging3.ThreadAdapter
import app.ui.AccentActivity
import app.ui.SystemBarsInsetsListener
import app.ui.ViewAttachListener
import G0.ScrollbarListener
import G1.BackCancelHandler
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch

@Suppress("LongMethod")
class ConversationActivity : AccentActivity() {
    var outgoingImageFenceHeld = false
    var outgoingImageFenceRestored = false
    var lastRefreshTime = 0L
    lateinit var binding: ConversationBinding
    var refreshPending = false
    lateinit var conversationState: ConversationRepository
    lateinit var draftRepository: SmsDraftRepository
    var hasSavedState = false
    lateinit var groupMmsComposerWorkflow: ListCoordinator
    lateinit var groupMmsImageLeaseCoordinator: ListCoordinator
    lateinit var audioSession: MessagingHelper
    lateinit var outgoingMmsJournal: RecoveryStore
    lateinit var draftComposer: MessageHandler
    var composerImageToken: ComposerImageToken? = null
    lateinit var attachmentLoader: MessageHandler
    var composerImageLeaseOwner: LeaseOwnerKey? = null
    lateinit var composerController: SmsHelper
    var composerImageSaved = false
    lateinit var messageHandler: MessageHandler
    var composerImageRestoreInvalid = false
    lateinit var draftStore: SubscriptionReader
    lateinit var simPreferences: SimPreferences
    lateinit var messageAdapter: ThreadAdapter
    lateinit var composerImageStore: LeaseReleaser
    lateinit var composerImageLeaseStore: ImageLeaseStore
    lateinit var composerImageCoordinator: ComposerImageProvider
    var conversation: ConversationInputs? = null
    var currentDraftKey: ComposerTarget? = null
    var composerBodyTarget: ComposerTarget? = null
    var composerBodyAwaitingFirstTarget = false
    var composerBodyRestoreInvalid = false
    var composerDraftDirty = false
    var composerImageFlag = false
    var subscriptionId: Int? = null
    var requestTimestamp: Long? = null
    var hasRequestTimestamp = false
    var imagePickerTarget: ComposerTarget? = null
    var inFlightImageLease: ComposerTarget? = null
    var pendingImageTarget: ComposerTarget? = null
    val composerImageLeaseGate = ImageLeaseGate()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recorded once so that shared text from the intent is applied only on first creation, not
        // after recreation.
        hasSavedState = savedInstanceState != null
        // The image stores are built before restoring state and before the permission check, so
        // both paths share the same instances.
        composerImageStore = LeaseReleaser(this)
        composerImageLeaseStore = ImageLeaseStore(this, composerImageStore)
        composerImageCoordinator =
            ComposerImageProvider(contentResolver, composerImageStore, composerImageLeaseStore)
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
            // A saved type whose target cannot be rebuilt counts as a failed restore, not as "no
            // lease".
            if (inFlightTarget != null) {
                inFlightImageLease = inFlightTarget
            } else if (it.getString("conversation.in_flight_image_lease_type") != null) {
                composerImageRestoreInvalid = true
            }
            composerImageSaved = it.getBoolean("conversation.composer_image_saved", false)
            if (composerImageSaved) {
                val hasStoredToken = it.containsKey("conversation.composer_image_token")
                val hasStoredOwner = it.containsKey("conversation.composer_image_lease_owner")
                // Token and lease owner are saved as a pair. If only one key is present, both are
                // dropped and the restore is marked invalid.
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
                    // If only one of the two strings parses, both are cleared so that a token
                    // never survives without its owner.
                    if ((composerImageToken == null) != (composerImageLeaseOwner == null)) {
                        composerImageToken = null
                        composerImageLeaseOwner = null
                    }
                    if (composerImageToken == null) {
                        // During onCreate the binding is inflated only later, at setContentView.
                        // The failure still reaches the user through composerImageRestoreInvalid,
                        // which is set just below and shown once the views exist.
                        if (::binding.isInitialized) {
                            showStatus(R.string.image_selection_unavailable)
                        }
                    }
                    composerImageRestoreInvalid =
                        composerImageRestoreInvalid || composerImageToken == null
                    val token = composerImageToken
                    val owner = composerImageLeaseOwner
                    val target = pendingImageTarget
                    // A parsed pair is only usable if the gate still holds a lease for this exact
                    // target, owner and token. Otherwise the selection is treated as lost.
                    if (
                        token == null ||
                            owner == null ||
                            target == null ||
                            !composerImageLeaseGate.containsLease(Lease(target, owner, token))
                    ) {
                        composerImageRestoreInvalid = true
                    }
                    // The outgoing fence is re-taken only with a complete token, owner and target,
                    // and only if trySetActiveKey accepts it. Both fence flags are set together so
                    // later code knows this fence came from saved state.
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
            // A target type was written but the target could not be rebuilt, so the body binding
            // cannot be trusted.
            if (declaredBodyTarget && composerBodyTarget == null) {
                composerBodyRestoreInvalid = true
            }
            // Waiting for the first target and already having one contradict each other. Both are
            // reset and the restore is flagged.
            if (composerBodyAwaitingFirstTarget && composerBodyTarget != null) {
                composerBodyTarget = null
                composerBodyRestoreInvalid = true
                composerBodyAwaitingFirstTarget = false
            }
        }
        // Created before the permission check, so it exists even when the activity finishes early.
        conversationState = ConversationRepository(this, ::onTimelineProviderChanged)
        // Without SMS permissions no views are inflated and binding stays uninitialized. The image
        // token and owner are still taken from the intent unless saved state already supplied
        // them.
        if (!hasSmsPermissions()) {
            // Saved state wins over the intent, so a recreated activity keeps its restored
            // token/owner pair.
            if (!composerImageSaved) {
                (ConversationIntents.parseConversationIntent(intent) as? Valid)?.let {
                    composerImageToken = it.inputs.imageToken
                    composerImageLeaseOwner = it.inputs.imageLeaseOwner
                }
            }
            finishIfIdle()
            return
        }
        binding = ConversationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val root: View = binding.root
        // The root's current padding is passed as the base that system bar insets are applied to.
        val insetsListener =
            SystemBarsInsetsListener(
                ::onImeVisibilityChanged,
                root.paddingLeft,
                root.paddingTop,
                root.paddingRight,
                root.paddingBottom,
            )
        ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener)
        // Insets can only be requested once the view is attached. Otherwise the listener requests
        // them on attach.
        if (root.isAttachedToWindow) {
            ViewCompat.requestApplyInsets(root)
        } else {
            root.addOnAttachStateChangeListener(ViewAttachListener(root, 0))
        }
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Restore failures are collected in the flag above and surfaced here, since this is the
        // first point where the status view exists.
        if (composerImageRestoreInvalid) {
            showStatus(R.string.image_selection_unavailable)
        }
        draftRepository = SmsDraftRepository(applicationContext)
        outgoingMmsJournal = RecoveryStore(applicationContext)
        val appContext = applicationContext
        groupMmsComposerWorkflow =
            ListCoordinator(
                MmsTextDraftRepository(applicationContext),
                MessageCoordinator(
                    MmsTextDraftRepository(appContext),
                    OutgoingIntentSender(appContext, 24),
                    RecoveryStore(appContext.applicationContext),
                    DeliveryIssueRepository(appContext.applicationContext),
                    SharedPrefsCallbackStore(appContext),
                    MmsUtils(0),
                ),
                E_2(outgoingMmsJournal),
                ConversationCallback(this, 5),
            )
        val senderAdapter = SenderAdapter(OutgoingIntentSender(applicationContext, 24), 21)
        // The holder must receive the workflow after it is built, because draftComposer reads it
        // through the holder.
        val workflowHolder = E_2()
        workflowHolder.a = groupMmsComposerWorkflow
        draftComposer = MessageHandler(senderAdapter, workflowHolder, draftRepository)
        // Shares composerImageLeaseStore and composerImageStore with composerImageCoordinator, so
        // leases are tracked in one place.
        groupMmsImageLeaseCoordinator =
            ListCoordinator(composerImageLeaseStore, composerImageStore, groupMmsComposerWorkflow)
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
        messageAdapter = ThreadAdapter(::retryMessage)
        binding.messageList.layoutManager = LinearLayoutManager(this).also {
            it.d1(true)
        }
        binding.messageList.adapter = messageAdapter
        binding.messageList.j(ScrollbarListener(this, 1))
        binding.sendButton.setOnClickListener(ConversationActionListener(this, 0))
        binding.addAttachmentFrame.setOnClickListener(ConversationActionListener(this, 1))
        binding.imagePreviewFrame.setOnClickListener(ConversationActionListener(this, 2))
        binding.collapseButton.setOnClickListener(ConversationActionListener(this, 3))
        binding.optionsButton.setOnClickListener(ConversationActionListener(this, 4))
        binding.voiceMemoButton.setOnClickListener(ConversationActionListener(this, 5))
        binding.attachmentButton.setOnClickListener(ConversationActionListener(this, 6))
        binding.composerInput.addTextChangedListener(ComposeTextWatcher(this))
        onBackPressedDispatcher.addCallback(this, BackCancelHandler(this, 1))

        when (
            val parsed = ConversationIntents.parseConversationIntent(intent)
        ) {
            // Every parse failure shows the same error state, with the loading, list, empty and
            // banner views all hidden.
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
                requestTimestamp = inputs.requestTimestamp
                hasRequestTimestamp = requestTimestamp != null
                // Starts with no draft key and the flag cleared for the newly parsed conversation.
                currentDraftKey = null
                composerImageFlag = false
                // Same rule as the no-permission path: a pair restored from saved state is not
                // overwritten by the intent.
                if (!composerImageSaved) {
                    composerImageToken = inputs.imageToken
                    composerImageLeaseOwner = inputs.imageLeaseOwner
                }
                subscriptionId = inputs.subscriptionId
                // Title falls back from display name to address to the default string.
                binding.toolbarTitle.text = inputs.displayName
                    ?: inputs.address
                    ?: getString(R.string.default_title)
                binding.statusBanner.visibility = View.GONE
                // Shared text is applied only on a fresh start, so recreation cannot overwrite a
                // restored draft.
                if (!hasSavedState) {
                    val sharedText = inputs.sharedText
                    if (!sharedText.isNullOrEmpty()) {
                        // The body is marked as awaiting its first target with no target set. This
                        // matches the restore rule that the two are never both set.
                        composerBodyTarget = null
                        composerBodyAwaitingFirstTarget = true
                        composerBodyRestoreInvalid = false
                        composerDraftDirty = true
                        binding.composerInput.setText(sharedText)
                        // Places the cursor after the inserted text.
                        binding.composerInput.setSelection(sharedText.length)
                    }
                }
                // The subscription refresh runs in the background. refreshMessages below is called
                // right away and does not wait for it.
                lifecycleScope.launch {
                    refreshSubscriptionState()
                }
                refreshMessages(true, false)
            }
        }
    }

}
