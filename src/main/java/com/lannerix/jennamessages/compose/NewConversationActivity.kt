package com.lannerix.jennamessages.compose

import android.Manifest
import android.content.Intent
import android.database.ContentObserver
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
import app.compose.coroutines.contactsLoadTask
import app.compose.coroutines.openConversationTask
import app.contacts.cache.ContactIdentity
import app.contacts.cache.ContactsReader
import app.conversation.ThreadRepository
import app.mms5.AddressNormalizer
import app.sms.buildConversationIntent
import app.ui.AccentActivity
import com.google.android.material.chip.Chip
import com.lannerix.jennamessages.R
import databinding.NewConversationBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts a conversation: recipients are picked from the contacts or typed, then their thread is
 * found or created and the conversation opens. Text shared from another app (ACTION_SEND) and the
 * body of a sms:/smsto: link go into the opened conversation's composer.
 */
class NewConversationActivity : AccentActivity() {
    lateinit var binding: NewConversationBinding
    lateinit var contactRepository: ContactsReader
    lateinit var conversationRepository: ThreadRepository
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
    private var contactsJob: Job? = null
    private val adapter = RecipientAdapter(this)
    private var observerRegistered = false
    private val contactObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = loadContacts(false)
    }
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
        if (savedInstanceState == null) readLaunchIntent(intent)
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
            Intent.ACTION_SEND -> sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)?.takeIf { it.isNotEmpty() }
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
        contactsJob?.cancel()
        contactsJob = lifecycleScope.launch { contactsLoadTask(this@NewConversationActivity) }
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
        if (recipients.isEmpty() || resolveJob != null) return
        val request = RecipientThreadRequest(
            recipients.mapTo(LinkedHashSet()) { it.normalizedAddress },
            recipients.singleOrNull()?.normalizedAddress,
            recipients.joinToString(", ") { it.displayName },
        )
        resolveJob = lifecycleScope.launch {
            try {
                openConversationTask(this@NewConversationActivity, request)
            } finally {
                resolveJob = null
            }
        }
    }

    fun closeWhenIdle() {
        if (resolveJob == null && closeJob == null) finish()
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

        @JvmStatic
        fun logError(activity: NewConversationActivity, message: String, error: Throwable) {
            Log.e(TAG, message, error)
        }

        /** Opens the conversation of the resolved thread with the shared text, and closes this screen. */
        @JvmStatic
        internal suspend fun openConversation(activity: NewConversationActivity, threadId: Long, request: RecipientThreadRequest) {
            activity.startActivity(
                buildConversationIntent(
                    activity, threadId, request.fallbackAddress,
                    title = request.fallbackTitle, initialBody = activity.sharedText,
                ),
            )
            activity.finish()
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
