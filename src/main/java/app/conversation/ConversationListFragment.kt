/*
 * Shows message threads in a list that a category chip filters, building display rows from an
 * in-memory list of conversations. onViewCreated binds the views, restores the saved chip and
 * starts watching for contact snapshots. onResume registers a content observer on the SMS/MMS
 * provider and calls loadConversations. loadConversations shows the application-level cache at
 * once while the adapter is empty. It then reads threads from ThreadRepository, attaches
 * categories from the AI database and stores the result in allConversations and the cache.
 * renderConversations filters allConversations by selectedTab, formats each row and submits the
 * rows to the adapter.
 */
package app.conversation

import app.compose.coroutines.ChangeObserver
import app.util.CharUtils
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.lannerix.jennamessages.JennaMessagesApplication
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.ai.AiDatabase
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import contacts.normalizeAddress
import databinding.ConversationListBinding
import formatting.plainTextPreview
import formatting.recipientTitle
import formatting.richTextPreview
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import parsing.parseMessageBody
import app.ai.store.AiReceivedMessageDao

// Main inbox screen: shows message threads.
class ConversationListFragment : Fragment(R.layout.conversation_list), View.OnClickListener {
    /**
     * Set in onViewCreated and cleared in onDestroyView, so the load and render paths return early
     * and draw nothing once the view is gone.
     */
    private var binding: ConversationListBinding? = null
    private lateinit var conversationRepository: ThreadRepository
    private lateinit var aiReceivedMessageDao: AiReceivedMessageDao
    /**
     * The running load; each loadConversations call cancels it before starting another, so an
     * older, slower load cannot overwrite newer results.
     */
    private var loadJob: Job? = null

    // Live updates from the messages database — refreshes the list when a chat changes. Runs on
    // the main thread (main-looper Handler) and reloads without the spinner (ChangeObserver kind 3).
    private val contentObserver = ChangeObserver(this, Handler(Looper.getMainLooper()), 3)
    /**
     * Tracks registration so onResume never registers contentObserver twice and onPause only
     * unregisters what was actually registered.
     */
    private var observerRegistered = false

    private lateinit var conversationAdapter: ConversationListAdapter
    /**
     * Null until a tab is picked or restored from preferences; renderConversations treats null as
     * INBOX.
     */
    private var selectedTab: ConversationTab? = null
    /**
     * Unfiltered result of the last load or cache read; switching chips refilters this list
     * without reloading.
     */
    private var allConversations: List<Conversation> = emptyList()
    /**
     * Raised while renderConversations checks a chip from code, so the change listener does not
     * take it as a user pick, save it and render again.
     */
    private var suppressSelectionCallback = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Looks up the required views of the layout; a missing one fails with its resource name.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val chipGroup = view.findViewById<ChipGroup>(R.id.category_chips) ?: missingView(R.id.category_chips)
        val conversationList = view.findViewById<RecyclerView>(R.id.conversation_list) ?: missingView(R.id.conversation_list)
        val emptyMessage = view.findViewById<TextView>(R.id.empty_message) ?: missingView(R.id.empty_message)
        // failure_text, the chips and the toolbar are only checked for presence and are not kept
        // in the binding.
        if (view.findViewById<TextView>(R.id.failure_text) == null) missingView(R.id.failure_text)
        val failureState = view.findViewById<LinearLayout>(R.id.failure_state) ?: missingView(R.id.failure_state)
        if (view.findViewById<Chip>(R.id.chip_all) == null) missingView(R.id.chip_all)
        if (view.findViewById<Chip>(R.id.chip_appointment) == null) missingView(R.id.chip_appointment)
        if (view.findViewById<Chip>(R.id.chip_banking) == null) missingView(R.id.chip_banking)
        if (view.findViewById<Chip>(R.id.chip_bills) == null) missingView(R.id.chip_bills)
        if (view.findViewById<Chip>(R.id.chip_unread) == null) missingView(R.id.chip_unread)
        if (view.findViewById<Chip>(R.id.chip_others) == null) missingView(R.id.chip_others)
        if (view.findViewById<Chip>(R.id.chip_otp) == null) missingView(R.id.chip_otp)
        if (view.findViewById<Chip>(R.id.chip_personal) == null) missingView(R.id.chip_personal)
        if (view.findViewById<Chip>(R.id.chip_shopping) == null) missingView(R.id.chip_shopping)
        val progress = view.findViewById<ProgressBar>(R.id.progress) ?: missingView(R.id.progress)
        val retryButton = view.findViewById<MaterialButton>(R.id.retry_button) ?: missingView(R.id.retry_button)
        if (view.findViewById<MaterialToolbar>(R.id.toolbar) == null) missingView(R.id.toolbar)

        val binding =
            ConversationListBinding(chipGroup, conversationList, emptyMessage, failureState, progress, retryButton)
        this.binding = binding

        conversationRepository =
            ThreadRepository(requireContext())
        aiReceivedMessageDao =
            AiDatabase.getInstance(requireContext())
                .getMessageDao()
        conversationAdapter = ConversationListAdapter(this)
        // Restores the last chosen tab from private preferences (mode 0); a stored name that
        // matches no ConversationTab becomes null through runCatching, which later means INBOX.
        selectedTab =
            requireContext()
                .applicationContext
                .getSharedPreferences("conversation_filter", 0)
                .getString("selected_tab", null)
                ?.let { value ->
                    runCatching { ConversationTab.valueOf(value) }.getOrNull()
                }

        // Initialize UI components
        binding.conversationList.adapter = conversationAdapter
        binding.retryButton.setOnClickListener(this)
        // Maps the first checked chip id to a tab, saves the tab's name under the same key read
        // above, and refilters allConversations without a reload.
        binding.chipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            if (suppressSelectionCallback) {
                return@setOnCheckedStateChangeListener
            }
            // No checked chip, or an id not listed here, leaves both the selection and the list
            // unchanged.
            val tab =
                when (checkedIds.firstOrNull()) {
                    R.id.chip_all -> ConversationTab.INBOX
                    R.id.chip_unread -> ConversationTab.UNREAD
                    R.id.chip_banking -> ConversationTab.BANKING
                    R.id.chip_shopping -> ConversationTab.SHOPPING
                    R.id.chip_personal -> ConversationTab.PERSONAL
                    R.id.chip_bills -> ConversationTab.BILLS
                    R.id.chip_appointment -> ConversationTab.APPOINTMENT
                    R.id.chip_otp -> ConversationTab.OTP
                    R.id.chip_others -> ConversationTab.OTHERS
                    else -> return@setOnCheckedStateChangeListener
                }
            selectedTab = tab
            requireContext()
                .applicationContext
                .getSharedPreferences("conversation_filter", 0)
                .edit()
                .putString(
                    "selected_tab",
                    tab.name,
                ).apply()
            renderConversations()
        }
        // A new contacts snapshot (ContactMetadataCache after a contact changed) reloads the rows
        // while the inbox shows; onResume's reload covers the time it doesn't.
        val contactsVersion =
            (requireContext().applicationContext as JennaMessagesApplication).contactMetadataCache.holder as StateFlow<*>
        // repeatOnLifecycle restarts collection on every resume, and drop(1) skips the value a
        // StateFlow hands each new collector, so only later snapshots trigger a reload, and that
        // reload shows no spinner.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                contactsVersion.drop(1).collect { loadConversations(false) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration needs the read-SMS permission, so it is retried on each resume until the
        // permission is granted.
        if (!observerRegistered && conversationRepository.hasReadSmsPermission()) {
            requireContext().contentResolver.registerContentObserver(
                mmsSmsUri,
                true,
                contentObserver,
            )
            observerRegistered = true
        }
        // The spinner shows only when no rows are on screen yet; otherwise the old rows stay
        // visible while the reload runs.
        loadConversations(showLoadingIndicator = conversationAdapter.currentList.isEmpty())
    }

    override fun onPause() {
        if (observerRegistered) {
            // Provider changes made while paused are not observed; the reload in onResume brings
            // the list up to date instead.
            requireContext().contentResolver.unregisterContentObserver(contentObserver)
            observerRegistered = false
        }
        super.onPause()
    }

    // Reloads the conversations, showing the cached ones first while the list is still empty.
    fun loadConversations(showLoadingIndicator: Boolean) {
        val currentBinding = binding ?: return
        // Cancelling first keeps the newest load as the only one writing allConversations and the
        // cache.
        loadJob?.cancel(null)
        // The cache is read only while the adapter is empty, as on a first show or after the view
        // was rebuilt; with cached data the rows appear at once and no spinner is shown.
        val cachedConversations =
            if (conversationAdapter.currentList.isEmpty()) {
                (requireContext().applicationContext as JennaMessagesApplication)
                    .conversationListCache
                    .conversations
            } else {
                null
            }
        if (cachedConversations == null) {
            if (showLoadingIndicator) {
                currentBinding.conversationList.visibility = View.GONE
                currentBinding.emptyMessage.visibility = View.GONE
                currentBinding.failureState.visibility = View.GONE
                currentBinding.progress.visibility = View.VISIBLE
            }
        } else {
            allConversations = cachedConversations
            (requireContext().applicationContext as JennaMessagesApplication)
                .conversationListCache
                .setConversations(cachedConversations)
            renderConversations()
        }
        loadJob =
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // findAll runs in the view lifecycle scope, and categories are attached before
                    // the list is stored in allConversations and the cache.
                    val conversationsWithCategories =
                        resolveContactNames(conversationRepository.findAll())
                    allConversations = conversationsWithCategories
                    (requireContext().applicationContext as JennaMessagesApplication)
                        .conversationListCache
                        .setConversations(conversationsWithCategories)
                    renderConversations()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // When cached rows are already on screen, a failed refresh keeps them instead
                    // of replacing them with the failure layout.
                    if (cachedConversations == null) {
                        showFailureState()
                    }
                }
            }
    }

    /**
     * Hides the spinner, list and empty text and shows the failure layout.
     */
    private fun showFailureState() {
        val currentBinding = binding ?: return
        currentBinding.progress.visibility = View.GONE
        currentBinding.conversationList.visibility = View.GONE
        currentBinding.emptyMessage.visibility = View.GONE
        currentBinding.failureState.visibility = View.VISIBLE
    }

    private fun renderConversations() {
        val currentBinding = binding ?: return
        val selected = selectedTab ?: ConversationTab.INBOX
        val expectedChipId =
            when (selected) {
                ConversationTab.INBOX -> R.id.chip_all
                ConversationTab.UNREAD -> R.id.chip_unread
                ConversationTab.BANKING -> R.id.chip_banking
                ConversationTab.SHOPPING -> R.id.chip_shopping
                ConversationTab.PERSONAL -> R.id.chip_personal
                ConversationTab.BILLS -> R.id.chip_bills
                ConversationTab.APPOINTMENT -> R.id.chip_appointment
                ConversationTab.OTP -> R.id.chip_otp
                ConversationTab.OTHERS -> R.id.chip_others
            }
        // Keeps the chip group in line with selectedTab, for example when a tab restored from
        // preferences is rendered for the first time.
        if (currentBinding.chipGroup.checkedChipId != expectedChipId) {
            suppressSelectionCallback = true
            currentBinding.chipGroup.check(expectedChipId)
            suppressSelectionCallback = false
        }
        val filteredConversations =
            allConversations.filter { conversation ->
                when (selected) {
                    ConversationTab.INBOX -> true
                    // UNREAD tests read state; OTHERS takes every conversation whose category
                    // is not in INBOX_CATEGORIES.
                    ConversationTab.UNREAD -> !conversation.isRead
                    ConversationTab.BANKING -> conversation.category == "banking"
                    ConversationTab.SHOPPING -> conversation.category == "shopping"
                    ConversationTab.PERSONAL -> conversation.category == "personal"
                    ConversationTab.BILLS -> conversation.category == "bills"
                    ConversationTab.APPOINTMENT -> conversation.category == "appointment"
                    ConversationTab.OTP -> conversation.category == "otp"
                    ConversationTab.OTHERS -> conversation.category !in INBOX_CATEGORIES
                }
            }
        val rows = ArrayList<ConversationRowModel>(filteredConversations.size)
        // One style for every row, read once per render.
        val avatarStyle = CharUtils.resolveFallbackStyle(requireContext())
        for (conversation in filteredConversations) {
            // A blank recipient title falls back to the unknown-title string.
            var title = recipientTitle(conversation.recipients).trim().toString()
            if (title.isEmpty()) {
                title = requireContext().resources.getString(R.string.conversation_title_unknown)
            }
            // SMS snippets are previewed as plain text, while MMS snippets are parsed first and
            // previewed as rich text.
            val preview =
                (
                    if (!conversation.isMms) {
                        plainTextPreview(512, conversation.snippet)
                    } else {
                        richTextPreview(parseMessageBody(conversation.snippet), 512, true, true)
                    }
                ).text
            val displayPreview =
                if (preview.isBlank()) {
                    requireContext().resources.getString(R.string.conversation_snippet_blank)
                } else {
                    preview
                }
            // Both variants are formatted for every conversation, though only the one matching
            // status is used below.
            val failedPreview = requireContext().resources.getString(R.string.conversation_snippet_failed, preview)
            val draftPreview = requireContext().resources.getString(R.string.conversation_snippet_draft, displayPreview)

            val context = requireContext()
            val timestampMillis = conversation.timestampMillis
            // Example: a timestamp from today shows as a clock time, one from the previous
            // calendar day as the yesterday string, one from three days ago as a short weekday
            // such as Mon, and one from ten days ago as a locale date; zero or negative timestamps
            // show nothing.
            val timestampText =
                if (timestampMillis <= 0L) {
                    ""
                } else if (DateUtils.isToday(timestampMillis)) {
                    DateFormat.getTimeFormat(context).format(Date(timestampMillis))
                } else {
                    val yesterday = Calendar.getInstance()
                    yesterday.add(Calendar.DAY_OF_YEAR, -1)
                    val sent = Calendar.getInstance()
                    sent.timeInMillis = timestampMillis
                    // Comparing era, year and day-of-year handles year boundaries: on Jan 1,
                    // yesterday is Dec 31 of the previous year, and a match needs the year to
                    // agree as well.
                    if (yesterday.get(Calendar.ERA) == sent.get(Calendar.ERA) &&
                        yesterday.get(Calendar.YEAR) == sent.get(Calendar.YEAR) &&
                        yesterday.get(Calendar.DAY_OF_YEAR) == sent.get(Calendar.DAY_OF_YEAR)
                    ) {
                        context.getString(R.string.conversation_time_yesterday)
                    } else {
                        val age = System.currentTimeMillis() - timestampMillis
                        // Messages from the last week show the weekday name.
                        if (age in 0L..DateUtils.WEEK_IN_MILLIS) {
                            SimpleDateFormat("EEE", Locale.getDefault()).format(Date(timestampMillis))
                        } else {
                            DateFormat.getDateFormat(context).format(Date(timestampMillis))
                        }
                    }
                }

            val hasContact = conversation.recipients.any { recipient -> recipient.contactId != null }
            // A draft outranks a failed message, so a thread with both shows the draft snippet,
            // while the failed flag is still passed to the row.
            val status =
                when {
                    conversation.hasDraft -> ConversationStatus.DRAFT
                    conversation.hasFailedMessage -> ConversationStatus.FAILED
                    else -> ConversationStatus.STANDARD
                }
            val snippetText =
                when (status) {
                    ConversationStatus.STANDARD -> displayPreview
                    ConversationStatus.FAILED -> failedPreview
                    ConversationStatus.DRAFT -> draftPreview
                }
            val firstRecipient = conversation.recipients.firstOrNull()
            val photoUri = firstRecipient?.photoUri
            // Example: contactId 42 gives "contact-id:42"; a null or non-positive id falls back to
            // the normalized address of the first recipient.
            val avatarKey =
                if (firstRecipient != null) {
                    val contactId = firstRecipient.contactId
                    (if (contactId != null && contactId > 0L) "contact-id:$contactId" else null)
                        ?: normalizeAddress(firstRecipient.address, null)
                } else {
                    null
                }
            // Conversations with a known contact show the avatar instead of a category icon.
            val categoryIcon =
                if (hasContact) {
                    null
                } else {
                    when (conversation.category) {
                        "appointment" -> R.drawable.ic_category_appointment
                        "shopping" -> R.drawable.ic_category_shopping
                        "banking" -> R.drawable.ic_category_banking
                        "otp" -> R.drawable.ic_category_otp
                        "spam" -> R.drawable.ic_category_spam
                        "bills" -> R.drawable.ic_category_bills
                        "personal" -> R.drawable.ic_category_personal
                        "promotional" -> R.drawable.ic_category_promotional
                        else -> R.drawable.ic_category_default
                    }
                }
            rows.add(
                ConversationRowModel(
                    conversation.threadId,
                    title,
                    conversation.recipients.firstOrNull()?.address,
                    snippetText,
                    timestampText,
                    photoUri,
                    avatarKey,
                    avatarStyle,
                    !conversation.isRead,
                    conversation.hasFailedMessage,
                    status,
                    categoryIcon,
                ),
            )
        }

        // After the rows are submitted, visibility shows either the list or the empty text and
        // hides the spinner and failure views.
        conversationAdapter.submitList(rows)
        currentBinding.progress.visibility = View.GONE
        currentBinding.failureState.visibility = View.GONE
        currentBinding.conversationList.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        currentBinding.emptyMessage.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        // The empty text is the filtered-empty string on every tab, INBOX included.
        currentBinding.emptyMessage.setText(
            R.string.conversation_list_filtered_empty,
        )
    }

    /**
     * Only the retry button is wired to this listener; a retry asks for the spinner, but cached
     * rows are shown instead if the adapter is empty and the cache has data.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.retry_button) {
            loadConversations(showLoadingIndicator = true)
        }
    }

    // Looks up the AI-assigned category for each conversation from the local database.
    internal suspend fun resolveContactNames(
        conversations: List<Conversation>,
    ): List<Conversation> {
        // An empty input is returned as it is, and no query runs.
        val threadIds = conversations.map { conversation -> conversation.threadId }
        if (threadIds.isEmpty()) {
            return conversations
        }
        // One ? per thread id, for example three threads give "?,?,?", bound in order to
        // threadIds.
        val placeholders = threadIds.joinToString(separator = ",") { "?" }
        // Rows are grouped by threadId with MAX(timestampMillis); under SQLite the bare category
        // column comes from the row holding that maximum, which gives each thread its latest
        // category.
        val latestCategoriesByThreadId =
            aiReceivedMessageDao
                .getLatestThreadCategories(
                    "\n        SELECT threadId, category, MAX(timestampMillis) AS latestTimestampMillis\n        FROM ai_received_messages\n        WHERE threadId IN ($placeholders)\n        GROUP BY threadId\n        ",
                    threadIds,
                ).associate { row -> row.threadId to row.category }
        // Threads with no row in the AI table get a null category, which matches no
        // single-category tab and gives the default icon when no contact is known.
        return conversations.map { conversation ->
            conversation.copy(
                category = latestCategoriesByThreadId[conversation.threadId],
            )
        }
    }

    /**
     * Cancels the load so it cannot touch the view after destruction, and detaches the adapter
     * because the adapter field outlives the RecyclerView.
     */
    override fun onDestroyView() {
        loadJob?.cancel(null)
        binding?.conversationList?.adapter = null
        binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * onResume observes this URI with descendants enabled, so changes under any child URI of
         * the provider notify contentObserver.
         */
        @JvmField
        val mmsSmsUri: Uri = Uri.parse("content://mms-sms/")
    }
}
