package com.lannerix.jennamessages.compose

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.compose.coroutines.Added
import app.compose.coroutines.AlreadySelected
import app.compose.coroutines.BackCancelHandler
import app.compose.coroutines.ChangeObserver
import app.compose.coroutines.InvalidAddress
import app.compose.coroutines.LimitReached
import app.compose.coroutines.PermissionCallbackAdapter
import app.compose.coroutines.RecipientAdapter
import app.compose.coroutines.RecipientCandidate
import app.compose.coroutines.RecipientRowModel
import app.compose.coroutines.RecipientSelection
import app.compose.coroutines.RecipientThreadRequest
import app.compose.coroutines.SelectedRecipient
import app.compose.coroutines.SmsComposeUriPrefill
import app.compose.coroutines.UrlDecoder
import app.compose.coroutines.attachmentLoadTask
import app.compose.coroutines.contactsLoadTask
import app.compose.coroutines.finishActivityTask
import app.compose.coroutines.imageLeaseTask
import app.compose.coroutines.openConversationTask
import app.compose.coroutines.returnToMainTask
import app.composer.image.BlobCommitted
import app.composer.image.BlobDeleted
import app.composer.image.ComposerImageProvider
import app.composer.image.ComposerImageToken
import app.composer.image.DerivedBinding
import app.composer.image.IgnoredOutcome
import app.composer.image.ImageImportFingerprint
import app.composer.image.ImageLeaseStore
import app.composer.image.ImageOwnerKeys
import app.composer.image.ImportOutcome
import app.composer.image.ImportedState
import app.composer.image.LeaseConflict
import app.composer.image.LeaseHandle
import app.composer.image.LeaseNotFound
import app.composer.image.LeaseOwnerKey
import app.composer.image.LeaseReleaser
import app.composer.image.LeaseResolved
import app.composer.image.LeaseTargetBinding
import app.composer.image.ReadyState
import app.composer.image.RejectedState
import app.composer.image.SizeLimitExceededObserved
import app.composer.image.SourceState
import app.composer.image.StoreUnavailableFailure
import app.composer.image.UnsupportedMimeType
import app.composer.image.UnsupportedUri
import app.contacts.cache.ContactIdentity
import app.contacts.cache.ContactsReader
import app.conversation.ThreadRepository
import app.mms5.AddressNormalizer
import app.sms.buildConversationIntent
import app.ui.AccentActivity
import com.google.android.material.chip.Chip
import com.lannerix.jennamessages.R
import databinding.NewConversationBinding
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext

/**
 * Starts a conversation: recipients are picked from the contacts or typed, then their thread is
 * found or created and the conversation opens. Text shared from another app (ACTION_SEND) and the
 * body of a sms:/smsto: link go into the opened conversation's composer; a shared image is imported
 * into the composer's image store and its lease handed to the opened group conversation.
 */
class NewConversationActivity : AccentActivity() {
    lateinit var binding: NewConversationBinding
    lateinit var contactRepository: ContactsReader
    lateinit var conversationRepository: ThreadRepository
    internal lateinit var composerImageStore: LeaseReleaser
    internal lateinit var composerImageLeaseStore: ImageLeaseStore
    internal lateinit var composerImageCoordinator: ComposerImageProvider
    internal var contacts: List<ContactIdentity> = emptyList()
    var contactsLoading = true
    var noContactsFound = false
    internal var selection = RecipientSelection(emptyList<SelectedRecipient>())
    var multipleSelection = false
    var importingShare = false
    var rejectedShareBlocksNavigation = false
    var rejectedShareMessageId: Int? = null
    var shareJob: Job? = null
    var pendingLookupJob: Job? = null
    var resolveJob: Job? = null
    var closeJob: Job? = null

    /** The text shared to the app or given by a sms: link, handed to the conversation's composer. */
    private var sharedText: String? = null
    /** The image shared to the app (ACTION_SEND), its type and the fingerprint of its import request. */
    private var sharedImageUri: Uri? = null
    private var sharedImageType: String? = null
    private var sharedImageFingerprint: ImageImportFingerprint? = null
    /** The conversation the shared image is being handed to. */
    private var shareThreadId = 0L
    private var shareRequest: RecipientThreadRequest? = null
    private var shareBinding: LeaseTargetBinding? = null
    private val adapter = RecipientAdapter(this)
    private var observerRegistered = false
    // Kind 0 reloads the contacts on a change, on the main thread.
    private val contactObserver = ChangeObserver(this, Handler(Looper.getMainLooper()), 0)
    @Suppress("UNCHECKED_CAST")
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        PermissionCallbackAdapter(this, 0) as ActivityResultCallback<Boolean>,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NewConversationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setTitle(R.string.new_conversation_title)
        contactRepository = ContactsReader(this)
        conversationRepository = ThreadRepository(this)
        composerImageStore = LeaseReleaser(this)
        composerImageLeaseStore = ImageLeaseStore(this, composerImageStore)
        composerImageCoordinator = ComposerImageProvider(contentResolver, composerImageStore, composerImageLeaseStore)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        onBackPressedDispatcher.addCallback(this, BackCancelHandler(this, 0))
        binding.recipientList.layoutManager = LinearLayoutManager(this)
        binding.recipientList.adapter = adapter
        binding.recipientInput.doAfterTextChanged {
            binding.recipientLayout.error = null
            refreshRecipientList()
        }
        // The keyboard's action takes the typed number as a recipient.
        binding.recipientInput.setOnEditorActionListener { _, actionId, _ ->
            val typed = binding.recipientInput.text?.toString().orEmpty().trim()
            if (actionId != EditorInfo.IME_ACTION_DONE || typed.isEmpty()) return@setOnEditorActionListener false
            val candidate = RecipientCandidate(typed, typed, null)
            if (multipleSelection) addSelectedRecipient(candidate) else addSingleRecipient(candidate)
            true
        }
        binding.nextButton.setOnClickListener { startConversation(selection) }
        binding.permissionButton.setOnClickListener { permissionLauncher.launch(Manifest.permission.READ_CONTACTS) }
        // Nothing of the screen is saved: a recreated screen takes the launch intent again.
        readLaunchIntent(intent)
        binding.attachButton.visibility = if (sharedImageUri != null) View.VISIBLE else View.GONE
        updatePermissionCard()
        if (contactRepository.hasContactsPermission()) {
            registerContactObserver()
            loadContacts(true)
        } else {
            contactsLoading = false
        }
        updateSelectionChips()
        refreshRecipientList()
    }

    /** Shared text (ACTION_SEND) and sms:/smsto: links (ACTION_SENDTO, ACTION_VIEW) prefill the screen. */
    private fun readLaunchIntent(intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SEND -> {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotEmpty() }
                @Suppress("DEPRECATION")
                val image = (intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
                    ?.takeIf { intent.type?.startsWith("image/") == true } ?: return
                sharedImageUri = image
                sharedImageType = intent.type
                // The import request is the image's address and type (16 bytes of their SHA-256, the
                // lease journal's key size): a repeated import of it reuses its reservation.
                sharedImageFingerprint = ImageImportFingerprint(
                    MessageDigest.getInstance("SHA-256").digest("$image\n${intent.type}".toByteArray()).copyOf(16),
                )
            }
            Intent.ACTION_SENDTO, Intent.ACTION_VIEW -> {
                val prefill = intent.data?.let(::parseSmsUri) ?: return
                sharedText = prefill.body?.takeIf { it.isNotEmpty() }
                if (prefill.addresses.isNotEmpty()) multipleSelection = true
                for (address in prefill.addresses) addSelectedRecipient(RecipientCandidate(address, address, null))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.multiple_selection_button, Menu.NONE, R.string.multiple_selection_action)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    /** Group mode: taps toggle recipients, which are kept until the conversation is started. */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.multiple_selection_button) return super.onOptionsItemSelected(item)
        multipleSelection = !multipleSelection
        refreshRecipientList()
        return true
    }

    /** Up returns to the conversation list once the shared image's work is released. */
    override fun onSupportNavigateUp(): Boolean {
        if (resolveJob == null && closeJob == null) {
            val job = lifecycleScope.launch(start = CoroutineStart.LAZY) {
                returnToMainTask(this@NewConversationActivity, pendingLookupJob, shareJob)
            }
            resolveJob = job
            job.start()
        }
        return true
    }

    override fun onDestroy() {
        if (observerRegistered) contentResolver.unregisterContentObserver(contactObserver)
        observerRegistered = false
        super.onDestroy()
    }

    fun registerContactObserver() {
        if (observerRegistered) return
        contentResolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true, contactObserver)
        observerRegistered = true
    }

    /** Reloads the contacts; a load already running is replaced. */
    fun loadContacts(showProgress: Boolean) {
        if (!contactRepository.hasContactsPermission()) {
            contacts = emptyList()
            contactsLoading = false
            updatePermissionCard()
            refreshRecipientList()
            return
        }
        if (showProgress) contactsLoading = true
        pendingLookupJob?.cancel()
        pendingLookupJob = lifecycleScope.launch { contactsLoadTask(this@NewConversationActivity) }
        refreshRecipientList()
    }

    fun onContactsPermissionResult(granted: Boolean) = PermissionCallbackAdapter(this, 0).onActivityResult(granted)

    fun updatePermissionCard() {
        binding.permissionCard.visibility = if (contactRepository.hasContactsPermission()) View.GONE else View.VISIBLE
    }

    /**
     * The rows for the typed query: a typed number first, then the contacts whose name or number
     * matches it.
     */
    fun refreshRecipientList() {
        val query = binding.recipientInput.text?.toString().orEmpty().trim()
        val digits = query.filter(Char::isDigit)
        val rows = ArrayList<RecipientRowModel>()
        AddressNormalizer.normalizePhone(query)?.let { typed ->
            rows += RecipientRowModel("raw:$typed", query, query, typed, null, true, multipleSelection, selection.containsAddress(typed))
        }
        for (contact in contacts) {
            val matches = query.isEmpty() || contact.displayName.contains(query, ignoreCase = true) ||
                (digits.isNotEmpty() && contact.address.filter(Char::isDigit).contains(digits))
            if (!matches) continue
            val normalized = AddressNormalizer.selectNormalizedAddress(contact.address, contact.normalizedAddress) ?: contact.address
            rows += RecipientRowModel(
                "contact:${contact.phoneDataId}", contact.displayName, contact.address, normalized, contact.photoUri,
                false, multipleSelection, selection.containsAddress(normalized),
            )
        }
        adapter.submitList(rows.toList<Any>())
        binding.progress.visibility = if (contactsLoading) View.VISIBLE else View.GONE
        binding.emptyText.visibility = if (noContactsFound && !contactsLoading) View.VISIBLE else View.GONE
    }

    /** One chip per chosen recipient; its close icon removes it. */
    fun updateSelectionChips() {
        binding.selectionChips.removeAllViews()
        @Suppress("UNCHECKED_CAST")
        val chosen = selection.recipients as List<SelectedRecipient>
        for (recipient in chosen) {
            binding.selectionChips.addView(Chip(this).apply {
                text = recipient.displayName
                isCloseIconVisible = true
                setOnCloseIconClickListener {
                    selection = selection.removeAddress(recipient.normalizedAddress)
                    updateSelectionChips()
                    refreshRecipientList()
                }
            })
        }
        binding.nextButton.visibility = if (chosen.isEmpty()) View.GONE else View.VISIBLE
    }

    internal fun addSelectedRecipient(candidate: RecipientCandidate) {
        when (val result = selection.add(candidate)) {
            is Added -> {
                selection = result.selection
                binding.recipientLayout.error = null
                binding.recipientInput.text?.clear()
                updateSelectionChips()
                refreshRecipientList()
            }
            is AlreadySelected -> showInputError(R.string.recipient_already_selected)
            is InvalidAddress -> showInputError(R.string.recipient_invalid_address)
            is LimitReached -> showInputError(R.string.recipient_limit_reached)
        }
    }

    /** Outside group mode a tap starts the conversation with that recipient alone. */
    internal fun addSingleRecipient(candidate: RecipientCandidate) {
        when (val result = RecipientSelection(emptyList<SelectedRecipient>()).add(candidate)) {
            is Added -> startConversation(result.selection)
            else -> showInputError(R.string.recipient_invalid_address)
        }
    }

    private fun startConversation(chosen: RecipientSelection) {
        @Suppress("UNCHECKED_CAST")
        val recipients = chosen.recipients as List<SelectedRecipient>
        if (recipients.isEmpty() || resolveJob != null || closeJob != null) return
        // An image the store refused keeps the share from going anywhere: its error shows again.
        if (rejectedShareBlocksNavigation) {
            showRejectedShareError()
            return
        }
        val request = RecipientThreadRequest(
            recipients.mapTo(LinkedHashSet()) { it.normalizedAddress },
            recipients.singleOrNull()?.normalizedAddress,
            recipients.joinToString(", ") { it.displayName },
        )
        // Started once stored: on the main thread a task that ends without suspending would
        // otherwise clear the field before it is set, leaving a finished job that blocks back.
        val job = lifecycleScope.launch(start = CoroutineStart.LAZY) {
            try {
                openConversationTask(this@NewConversationActivity, request)
            } finally {
                resolveJob = null
            }
        }
        resolveJob = job
        job.start()
    }

    /** Back: once nothing is being opened, the shared image's work is released and the screen closes. */
    fun closeWhenIdle() {
        if (resolveJob == null && closeJob == null) {
            val job = lifecycleScope.launch(start = CoroutineStart.LAZY) {
                finishActivityTask(this@NewConversationActivity, pendingLookupJob, shareJob)
            }
            closeJob = job
            job.start()
        }
    }

    /**
     * Hands the shared image to the chosen conversation: its lease binds to a group thread and its
     * recipients, so a single recipient cannot take it.
     */
    suspend fun attachSharedImage(threadId: Long?, request: RecipientThreadRequest?, uri: Uri?) {
        val target = ImageOwnerKeys.targetBinding(threadId!!, request!!.recipientAddresses.sorted())
        if (target !is DerivedBinding) {
            showSendError(R.string.error_shared_image_group_only)
            return
        }
        shareThreadId = threadId
        shareRequest = request
        shareBinding = target.binding
        importingShare = true
        shareJob = coroutineContext[Job]
        binding.attachButton.isEnabled = false
        attachmentLoadTask(this, uri!!, sharedImageFingerprint!!)
    }

    /** Imports the image under [owner], reserved for the conversation being opened. */
    suspend fun importComposerImage(uri: Uri?, owner: LeaseOwnerKey?, fingerprint: ImageImportFingerprint?): ImportOutcome {
        val target = shareBinding ?: return RejectedState(StoreUnavailableFailure)
        var reserved = composerImageLeaseStore.reserve(owner!!, target, fingerprint)
        // The owner still holds an earlier share's image (another image or conversation): that is
        // released first.
        if (reserved == LeaseConflict && tryReleaseImage()) reserved = composerImageLeaseStore.reserve(owner, target, fingerprint)
        return when (val lease = (reserved as? LeaseResolved)?.value) {
            is LeaseHandle -> composerImageCoordinator.openImage(
                lease.reservation, uri!!, contentResolver.getType(uri) ?: sharedImageType,
            ) as ImportOutcome
            // Imported by an earlier attempt for the same conversation.
            is BlobCommitted -> ImportedState(lease)
            else -> RejectedState(StoreUnavailableFailure)
        }
    }

    /** The import's outcome: null once the conversation opened with the image, else the error to show. */
    suspend fun handleComposerResult(outcome: ImportOutcome?, owner: LeaseOwnerKey?): Int? = when (outcome) {
        // Only an image imported under the share's own owner is handed on.
        is ImportedState -> if (outcome.state.reservation.ownerKey != owner) R.string.error_shared_image_failed
            else resolveConversation(outcome, shareThreadId, shareRequest, ImageOwnerKeys.conversationOwner(shareBinding!!))
        is RejectedState -> when ((outcome.reason as? SourceState)?.reason) {
            UnsupportedUri, is UnsupportedMimeType -> R.string.error_shared_image_unsupported
            is SizeLimitExceededObserved -> R.string.error_shared_image_too_large
            else -> R.string.error_shared_image_failed
        }
        else -> R.string.error_shared_image_failed
    }

    /** Moves the imported image's lease to the conversation's [owner] and opens it with the image. */
    suspend fun resolveConversation(outcome: ImportOutcome?, threadId: Long?, request: RecipientThreadRequest?, owner: LeaseOwnerKey?): Int? {
        if (!resolveComposerStatus(outcome)) return R.string.error_shared_image_failed
        showConversation(threadId!!, request!!, (outcome as ImportedState).state.reservation.token, owner)
        return null
    }

    /** Transfers the imported lease from the incoming share to the conversation's owner and binding. */
    suspend fun resolveComposerStatus(outcome: ImportOutcome?): Boolean {
        val committed = (outcome as? ImportedState)?.state ?: return false
        val target = shareBinding ?: return false
        return imageLeaseTask(this, committed, ImageOwnerKeys.conversationOwner(target), target) is LeaseResolved
    }

    /** Whether no conversation holds the image stored under [token]: only the incoming share may. */
    suspend fun isImageLeaseFree(token: ComposerImageToken?): Boolean =
        with(composerImageLeaseStore) {
            runSafely {
                val journal = readJournal() as? ReadyState ?: return@runSafely IgnoredOutcome
                LeaseResolved(journal.entries.none { (key, entry) -> key != ImageOwnerKeys.incomingShareOwner && entry.state.store.token == token })
            }
        }.let { it is LeaseResolved && it.value == true }

    /**
     * Releases the image the incoming share still holds (reserved or imported, not yet handed on):
     * its blob is deleted unless a conversation holds it, and its lease dropped. True when none is left.
     */
    suspend fun tryReleaseImage(): Boolean {
        // Without a shared image this screen reserved nothing.
        sharedImageFingerprint ?: return true
        val owner = ImageOwnerKeys.incomingShareOwner
        val held = with(composerImageLeaseStore) {
            runSafely {
                val journal = readJournal() as? ReadyState ?: return@runSafely IgnoredOutcome
                val state = journal.entries[owner]?.state ?: return@runSafely LeaseNotFound
                if (state !is LeaseHandle && state !is BlobCommitted) return@runSafely LeaseConflict
                LeaseResolved(state.store.token)
            }
        }
        if (held == LeaseNotFound) return true
        val token = (held as? LeaseResolved)?.value as? ComposerImageToken ?: return false
        val deleteBlob = isImageLeaseFree(token)
        return with(composerImageLeaseStore) {
            runSafely {
                val journal = readJournal() as? ReadyState ?: return@runSafely IgnoredOutcome
                val entry = journal.entries[owner] ?: return@runSafely LeaseResolved(Unit)
                if (entry.state.store.token != token) return@runSafely LeaseConflict
                if (deleteBlob && imageStore.delete(token) !is BlobDeleted) return@runSafely IgnoredOutcome
                journal.entries.remove(owner)
                writeJournal(journal.entries)
                LeaseResolved(Unit)
            }
        } is LeaseResolved
    }

    private fun showConversation(threadId: Long, request: RecipientThreadRequest, imageToken: ComposerImageToken?, leaseOwner: LeaseOwnerKey?) {
        startActivity(
            buildConversationIntent(
                this, threadId, request.fallbackAddress, title = request.fallbackTitle,
                initialBody = sharedText, imageToken = imageToken, leaseOwner = leaseOwner,
            ),
        )
        finish()
    }

    fun showInputError(message: Int) {
        binding.recipientLayout.error = getString(message)
    }

    fun showSendError(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    fun showRejectedShareError() {
        rejectedShareMessageId?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
    }

    companion object {
        private const val TAG = "NewConversation"

        /** Read by the continuation frames when they resume; it carries nothing. */
        const val DEFAULT_FLAGS = 0

        @JvmStatic
        fun logError(activity: NewConversationActivity, message: String, error: Throwable) {
            Log.e(TAG, message, error)
        }

        /**
         * Opens the conversation of the resolved thread with the shared text, and closes this screen;
         * a shared image is handed to it first.
         */
        @JvmStatic
        suspend fun openConversation(activity: NewConversationActivity, threadId: Long, request: RecipientThreadRequest?) {
            val image = activity.sharedImageUri
            if (image != null) {
                activity.attachSharedImage(threadId, request, image)
                return
            }
            activity.showConversation(threadId, request!!, null, null)
        }

        /** Imports the shared image for the conversation being opened: null once it opened, else the error. */
        @JvmStatic
        suspend fun attachImage(activity: NewConversationActivity, uri: Uri?, fingerprint: ImageImportFingerprint?): Int? {
            val owner = ImageOwnerKeys.incomingShareOwner
            return activity.handleComposerResult(activity.importComposerImage(uri, owner, fingerprint), owner)
        }

        /**
         * The recipients and body of a sms:, smsto:, mms: or mmsto: URI, or null for another scheme.
         * Recipients are separated by ',' or ';'; a malformed body escape leaves the body out.
         */
        @JvmStatic
        internal fun parseSmsUri(uri: Uri): SmsComposeUriPrefill? {
            if (uri.scheme?.lowercase() !in UrlDecoder.SMS_SCHEMES) return null
            val part = uri.encodedSchemeSpecificPart ?: return null
            val addresses = ArrayList<String>()
            for (raw in part.substringBefore('?').split(',', ';')) {
                val address = Uri.decode(raw).trim()
                if (address.isNotEmpty()) addresses += address
            }
            val body = part.substringAfter('?', "").split('&')
                .firstOrNull { it.startsWith("body=") }
                ?.let { UrlDecoder.decodeUrl(it.removePrefix("body=")) }
            return SmsComposeUriPrefill(addresses, body)
        }
    }
}
