/*
 * Searches SMS messages for the text in the search box and switches the screen between six panels:
 * results list, loading spinner, no-results text, empty-results text, idle view and permission
 * view. Each state change hides all six panels and then shows one. Typing or tapping search
 * cancels any running search and handles a blank query or missing READ_SMS permission at once.
 * Otherwise it shows the spinner and launches performSearch, which queries the repository off the
 * main thread. buildResultItems then resolves contact names, formats timestamps and snippets, and
 * submits rows to the adapter. The binding exists only between onViewCreated and onDestroyView, so
 * every UI change is guarded on it, and the lateinit members must be set in onViewCreated before
 * other callbacks use them.
 */
package app.search

import app.contacts.cache.ContactMetadataRecord
import app.outcome.LoadBlocked
import app.outcome.LoadFailure
import app.outcome.LoadSuccess
import app.contacts.cache.ContactsReader
import androidx.viewbinding.ViewBindings as ViewFinder
import android.Manifest.permission.READ_SMS
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.messaging.MessagingHelper
import com.lannerix.jennamessages.R

class SearchFragment : Fragment(R.layout.fragment_search), TextWatcher, View.OnClickListener {

    /**
     * The callback passes whether the permission was granted on to onReadSmsPermissionResult.
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onReadSmsPermissionResult(granted)
    }

    /**
     * These lateinit members are assigned only in onViewCreated; reading one earlier throws
     * UninitializedPropertyAccessException, so later lifecycle and listener callbacks depend on
     * that order.
     */
    lateinit var searchRepository: SmsSearchRepository
    lateinit var contactRepository: ContactsReader
    lateinit var searchAdapter: SearchResultAdapter

    /**
     * buildResultItems casts this helper's parts to a Clock, a ZoneId, a Locale and the label
     * string used for yesterday's messages.
     */
    lateinit var timestampFormatter: MessagingHelper

    /**
     * Non-null only from onViewCreated until onDestroyView; every UI update goes through
     * binding?.let, so a callback arriving after the view is gone changes nothing.
     */
    var binding: SearchBinding? = null

    /**
     * Holds the single search in flight; each new start cancels the previous one, so an older,
     * slower query cannot overwrite newer results once withContext returns into a cancelled job.
     */
    var searchJob: Job? = null
    /**
     * Set to true only by showIdleState and to false by every other state; onResume uses it to run
     * a search when permission was granted outside this screen.
     */
    var isInitialState = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Looks up each required child in order and fails on the first one that is missing
        fun <T : View> requireChild(id: Int): T =
            ViewFinder.findChildViewById<T>(view, id)
                ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))

        val emptyResultsText: TextView = requireChild(R.id.empty_results_text)
        val permissionView: LinearLayout = requireChild(R.id.permission_view)
        val permissionButton: MaterialButton = requireChild(R.id.permission_button)
        val idleView: LinearLayout = requireChild(R.id.idle_view)
        val loadingIndicator: ProgressBar = requireChild(R.id.loading_indicator)
        val noResultsText: TextView = requireChild(R.id.no_results_text)
        val searchButton: MaterialButton = requireChild(R.id.search_button)
        // Checked only for presence; this container is not kept in the binding.
        requireChild<FrameLayout>(R.id.search_input_container)
        val searchInput: TextInputEditText = requireChild(R.id.search_input)
        val resultsList: RecyclerView = requireChild(R.id.results_list)
        requireChild<MaterialToolbar>(R.id.toolbar)

        binding = SearchBinding(
            emptyResultsText,
            permissionView,
            permissionButton,
            idleView,
            loadingIndicator,
            noResultsText,
            searchButton,
            searchInput,
            resultsList
        )

        searchRepository = SmsSearchRepository(requireContext())
        contactRepository = ContactsReader(requireContext())
        searchAdapter = SearchResultAdapter(this)
        timestampFormatter = MessagingHelper(requireContext().resources.getString(R.string.date_format_yesterday))

        resultsList.adapter = searchAdapter
        searchInput.addTextChangedListener(this)
        permissionButton.setOnClickListener(this)
        searchButton.setOnClickListener(this)

        // Chooses the first panel: no-results text when READ_SMS is already granted, otherwise the
        // idle view.
        if (searchRepository.hasSmsPermission()) {
            showNoResults()
        } else {
            showIdleState()
        }
    }

    override fun onStart() {
        super.onStart()

        // Posted to the input view, so the search runs after onStart returns and uses whatever
        // text the input holds at that point.
        binding?.let { (it.searchInput as TextInputEditText).post { startSearch() } }
    }

    override fun onResume() {
        super.onResume()

        // Re-evaluate permission state
        binding?.let {
            // Re-checks permission on each resume, because it can be granted or revoked while the
            // fragment is paused; a revoked permission always returns the screen to the idle view.
            if (searchRepository.hasSmsPermission()) {
                if (isInitialState) {
                    startSearch()
                }
            } else {
                showIdleState()
            }
        }
    }

    override fun onClick(view: View) {
        // The permission button launches the READ_SMS request, and its answer arrives through
        // permissionLauncher.
        when (view.id) {
            R.id.search_button -> startSearch()
            R.id.permission_button -> permissionLauncher.launch(READ_SMS)
        }
    }

    /** After the READ_SMS request: the search runs when granted, the idle state shows otherwise. */
    fun onReadSmsPermissionResult(granted: Boolean) {
        if (!granted) showIdleState() else startSearch()
    }

    /**
     * Reads the query from the input, so a null binding yields "" and takes the blank branch.
     * Unlike onTextChanged, a non-blank query is searched without a permission check, and the
     * repository result decides the state.
     */
    fun startSearch() {
        searchJob?.cancel()

        val query = binding?.let { (it.searchInput as TextInputEditText).text?.toString() } ?: ""

        if (query.isBlank()) {
            if (searchRepository.hasSmsPermission()) showNoResults() else showIdleState()
            return
        }

        showLoading()

        // Launched in the view lifecycle scope, so the search is cancelled with the view even if
        // onDestroyView were not to cancel it.
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            performSearch(query)
        }
    }

    /**
     * A blank query is answered locally with EmptySearchQuery. Any other query runs on the
     * repository's own dispatcher and leads to results, the idle view or the permission view.
     */
    suspend fun performSearch(query: String) {
        val result = if (query.isBlank()) {
            FailureResult(FailureReason.EmptySearchQuery)
        } else {
            withContext(searchRepository.ioDispatcher) {
                searchRepository.search(
                    request = SmsSearchRequest(query = query)
                )
            }
        }

        when (result) {
            is SearchMatchesResult -> {
                buildResultItems(result.items)
            }

            SearchResult.Idle -> {
                showIdleState()
            }

            is FailureResult -> {
                // Unexpected is logged with its exception so the stack trace is kept; other
                // reasons are logged through their toString, which for data classes such as
                // InvalidProviderRow lists their fields.
                when (val reason = result.reason) {
                    is Unexpected -> {
                        Log.e(LOG_TAG, "Message search failed", reason.cause)
                    }
                    else -> {
                        Log.e(LOG_TAG, "Message search failed: $reason")
                    }
                }

                // Any failure clears the list and shows the permission view.
                binding?.let {
                    searchAdapter.submitList(emptyList())
                    hideAll(it)
                    isInitialState = false
                    (it.permissionView as LinearLayout).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Returns display records keyed by address; an empty map for blocked or failed lookups makes
     * every row fall back to its raw address.
     */
    suspend fun resolveContactNames(
        messages: ArrayList<SmsSearchMatch>,
    ): Map<String, ContactMetadataRecord?> {
        // A linked set keeps first-seen order and drops duplicates, so forty matches from one
        // address still need a single lookup of one address.
        val distinctAddresses = messages
            .mapTo(linkedSetOf()) { it.address }
        val lookupResult = withContext(contactRepository.ioDispatcher) {
            contactRepository.loadContacts(distinctAddresses)
        }

        return when (lookupResult) {
            is LoadSuccess -> lookupResult.value
            LoadBlocked -> emptyMap()
            is LoadFailure -> {
                Log.w(LOG_TAG, "Contact names could not be resolved", lookupResult.error)
                emptyMap()
            }
        }
    }

    /**
     * Turns matches into rows and shows the list, or shows the empty-results text when the search
     * matched nothing.
     */
    suspend fun buildResultItems(messages: ArrayList<SmsSearchMatch>) {
        if (messages.isEmpty()) {
            binding?.let {
                searchAdapter.submitList(emptyList())
                hideAll(it)
                isInitialState = false
                (it.emptyResultsText as TextView).visibility = View.VISIBLE
            }
            return
        }

        // Runs on the contact repository's dispatcher and suspends this function until names are
        // known.
        val nameMap = resolveContactNames(messages)

        val items = messages.map { msg ->
            val resolved = nameMap[msg.address]

            val formatter = timestampFormatter
            val zone = formatter.secondary as ZoneId
            val time = Instant.ofEpochMilli(msg.timestampMillis).atZone(zone)
            // Today is taken from the helper's Clock in the same zone as the message, so both
            // dates come from the same calendar.
            val today = LocalDate.now((formatter.primary as Clock).withZone(zone))
            val date = time.toLocalDate()
            val locale = formatter.tertiary as Locale
            // Compares calendar dates, not elapsed time: a message sent late yesterday in the zone
            // shows the yesterday label even if it is under an hour old. A message from today
            // shows only a time (pattern h:mm a), and older ones show month and day, with the year
            // added only when it differs from this year.
            val timestamp = when {
                date == today -> time.format(DateTimeFormatter.ofPattern("h:mm a", locale))
                date == today.minusDays(1L) -> formatter.quaternary as String
                date.year == today.year -> time.format(DateTimeFormatter.ofPattern("MMM d", locale))
                else -> time.format(DateTimeFormatter.ofPattern("MMM d, yyyy", locale))
            }

            // Collapse whitespace runs into single spaces, dropping leading and trailing whitespace
            val body = msg.body
            val snippet = StringBuilder(body.length)
            var pendingSpace = false
            // A whitespace run only marks a pending space, which is written just before the next
            // non-whitespace character, so "  Hi\n\n there " becomes "Hi there".
            for (ch in body) {
                if (ch.isWhitespace()) {
                    if (snippet.isNotEmpty()) {
                        pendingSpace = true
                    }
                } else {
                    if (pendingSpace) {
                        snippet.append(' ')
                        pendingSpace = false
                    }
                    snippet.append(ch)
                }
            }

            // The title is the trimmed contact name; a missing, blank or all-whitespace name falls
            // back to the message address.
            SmsSearchRowModel(
                threadId = msg.threadId,
                messageId = msg.messageId,
                subscriptionId = msg.subscriptionId,
                address = msg.address,
                title = resolved?.displayName?.trim()?.ifEmpty { null } ?: msg.address,
                bodySnippet = snippet.toString(),
                timestamp = timestamp
            )
        }

        // The list is submitted before the results panel becomes visible.
        searchAdapter.submitList(items)

        binding?.let {
            hideAll(it)
            isInitialState = false
            (it.resultsList as RecyclerView).visibility = View.VISIBLE
        }
    }

    /**
     * Clears the old rows so they do not remain behind the spinner while the new query runs.
     */
    fun showLoading() {
        binding?.let {
            searchAdapter.submitList(emptyList())
            hideAll(it)
            isInitialState = false
            (it.loadingIndicator as ProgressBar).visibility = View.VISIBLE
        }
    }

    /**
     * The only state that also cancels the running search and sets isInitialState to true.
     */
    fun showIdleState() {
        binding?.let {
            searchJob?.cancel()
            searchAdapter.submitList(emptyList())
            hideAll(it)
            isInitialState = true
            (it.idleView as LinearLayout).visibility = View.VISIBLE
        }
    }

    fun showNoResults() {
        binding?.let {
            searchAdapter.submitList(emptyList())
            hideAll(it)
            isInitialState = false
            (it.noResultsText as TextView).visibility = View.VISIBLE
        }
    }

    /**
     * Every show method calls this first, so exactly one panel is left visible after each state
     * change.
     */
    fun hideAll(binding: SearchBinding) {
        (binding.resultsList as RecyclerView).visibility = View.GONE
        (binding.loadingIndicator as ProgressBar).visibility = View.GONE
        (binding.noResultsText as TextView).visibility = View.GONE
        (binding.emptyResultsText as TextView).visibility = View.GONE
        (binding.idleView as LinearLayout).visibility = View.GONE
        (binding.permissionView as LinearLayout).visibility = View.GONE
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // no op
    }

    /**
     * Runs on every edit and uses the new text directly. A blank query settles at once, a missing
     * permission always leads to the idle view, and otherwise a fresh search replaces the
     * cancelled one.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val query = s?.toString() ?: ""

        searchJob?.cancel()

        if (query.isBlank()) {
            if (searchRepository.hasSmsPermission()) showNoResults() else showIdleState()
            return
        }

        if (!searchRepository.hasSmsPermission()) {
            showIdleState()
            return
        }

        showLoading()
        searchJob = viewLifecycleOwner.lifecycleScope.launch { performSearch(query) }
    }

    override fun afterTextChanged(s: Editable?) {
        // no op
    }

    /**
     * Cancels the search, then detaches the watcher and the adapter. The fragment and its adapter
     * can outlive the view, and without this they would keep referencing the old view hierarchy.
     */
    override fun onDestroyView() {
        searchJob?.cancel()

        // Remove listeners before dropping the reference
        binding?.let { (it.searchInput as TextInputEditText).removeTextChangedListener(this) }
        binding?.let { (it.resultsList as RecyclerView).adapter = null }

        // Cleared last, after the listeners that read it are gone; from here on every binding?.let
        // block is skipped.
        binding = null

        super.onDestroyView()
    }

    private companion object {
        private const val LOG_TAG = "SearchMessages"
    }
}
