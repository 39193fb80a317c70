/*
 * Reads conversation threads from the telephony provider and turns each row into a checked
 * ConversationProviderRow, then into a Conversation or ConversationThreadContext. Canonical
 * recipient ids go to CanonicalAddressProvider for addresses, and contact metadata comes from the
 * application's in-memory cache first, with ContactsReader filling in the rest. Blocking provider
 * work runs on ioDispatcher. Most public loaders check READ_SMS first and report a missing
 * permission or a SecurityException as LoadBlocked. findAll is the exception: it throws. Malformed
 * provider data throws while rows are read, and the LoadOutcome-returning methods catch that and
 * return LoadFailure.
 */
package app.conversation

import androidx.core.content.ContextCompat
import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.Telephony
import app.compat.RecipientListAssembler
import app.contacts.cache.ContactCacheHolder
import app.contacts.cache.ContactCacheSnapshot
import app.contacts.cache.ContactMetadataRecord
import app.contacts.cache.ContactsReader
import app.mms2.ThreadBindingResolver
import app.common.result.LoadResult
import app.lookup.Found
import app.lookup.LookupResult
import app.lookup.NotFound
import app.lookup.ThreadLookup
import kotlin.coroutines.cancellation.CancellationException
import app.outcome.LoadBlocked
import app.outcome.LoadFailure
import app.outcome.LoadOutcome
import app.outcome.LoadSuccess
import com.lannerix.jennamessages.JennaMessagesApplication
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.StringTokenizer

/**
 * Reads conversation threads from the telephony provider and resolves their recipients.
 */
class ThreadRepository(
    context: Context,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Contacts provider fallback: resolveContacts sends it every address the cache cannot settle,
     * or all addresses when there is no cache.
     */
    private val contactsReader = ContactsReader(context, ioDispatcher)
    /**
     * Null when the application context is not the app's application class; resolveContacts then
     * skips the cache entirely.
     */
    private val contactMetadataCache: ContactCacheHolder? =
        (context.applicationContext as? JennaMessagesApplication)
            ?.contactMetadataCache
    /**
     * Permission checks and the content resolver both use the application context rather than the
     * one passed to the constructor.
     */
    private val context: Context = context.applicationContext
    private val contentResolver: ContentResolver = this.context.contentResolver
    /**
     * Maps canonical recipient ids to address strings for both toConversations and lookupThread.
     */
    private val draftSource = CanonicalAddressProvider(contentResolver)
    @JvmField
    internal val telephonyHelper = ThreadBindingResolver(this.context)
    private val listAssembler = RecipientListAssembler()

    /**
     * Collects the values of [map] in iteration order.
     */
    private fun valuesToSet(map: Map<String, String>): Set<String> {
        val set = mutableSetOf<String>()
        map.values.forEach(set::add)
        return set
    }

    /**
     * Merges recipient ids across all rows so each id is resolved once; rows [1,2] and [2,3] give
     * {1,2,3}.
     */
    private fun flattenRecipientIds(recipientRows: List<ConversationProviderRow>): Set<Long> = recipientRows
        .flatMap { it.canonicalRecipientIds }
        .toCollection(mutableSetOf<Long>())

    /**
     * Builds the set of thread ids that have a draft; a null cursor throws rather than reporting
     * "no drafts".
     */
    private fun loadDraftThreadIds(): Set<Long> = contentResolver
        .query(Telephony.MmsSms.CONTENT_DRAFT_URI, DRAFT_PROJECTION, null, null, null)?.use { cursor ->
            val result = mutableSetOf<Long>()
            val column = cursor.getColumnIndexOrThrow(Telephony.TextBasedSmsColumns.THREAD_ID)
            while (cursor.moveToNext()) {
                // A null or non-integer thread id is treated as corrupt provider data, not
                // skipped.
                if (cursor.isNull(column) || cursor.getType(column) != Cursor.FIELD_TYPE_INTEGER) {
                    throw IllegalStateException("The telephony draft provider returned an invalid thread ID")
                }
                val threadId = cursor.getLong(column)
                if (threadId < 0) {
                    throw IllegalStateException("The telephony draft provider returned an invalid thread ID")
                }
                // Zero ids are dropped silently, while negative ones threw above.
                if (threadId > 0) {
                    result += threadId
                }
            }
            result
        }
        ?: throw IllegalStateException("The telephony draft provider returned no cursor")

    /**
     * With threadIdsOnly the cursor comes from THREAD_ID_PROJECTION, which lacks the count, date,
     * read and snippet columns, so fixed defaults stand in: 0 counts, an empty snippet, timestamp
     * 0 and isRead true.
     */
    private fun readThreads(
        cursor: Cursor,
        threadIdsOnly: Boolean,
    ): List<ConversationProviderRow> {
        // cursor.count only sizes the list; rows are still added one by one as the cursor
        // advances.
        val threads = ArrayList<ConversationProviderRow>(cursor.count)

        while (cursor.moveToNext()) {
            val conversationId = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Threads._ID))
            // Every row needs a positive id; one bad row aborts the whole read.
            if (conversationId <= 0L) throw IllegalStateException("The telephony provider returned an invalid thread ID")
            val unread =
                if (threadIdsOnly) 0 else cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Threads.MESSAGE_COUNT))
            if (unread < 0) throw IllegalStateException("Thread $conversationId has a negative message count")
            val errors = if (threadIdsOnly) 0 else cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Threads.ERROR))
            val snippetText =
                if (threadIdsOnly) {
                    BoundedConversationProviderText("", sourceTruncated = false)
                } else {
                    // The projection already cuts the snippet to 513 characters, one past the
                    // bound, so truncation stays detectable.
                    val source =
                        cursor.getString(cursor.getColumnIndexOrThrow("jenna_thread_snippet_preview")).orEmpty()
                    // Keep at most 512 code points of the snippet.
                    val boundedEnd =
                        if (source.codePointCount(0, source.length) > 512) {
                            source.offsetByCodePoints(0, 512)
                        } else {
                            source.length
                        }
                    val bounded = if (boundedEnd == source.length) source else source.substring(0, boundedEnd)
                    BoundedConversationProviderText(
                        text = bounded,
                        sourceTruncated = bounded.length != source.length,
                    )
                }
            // The projection returns at most 4097 characters, so any value over 4096 code points
            // means the real list is longer, and it is rejected rather than silently cut.
            val idsRaw = cursor.getString(cursor.getColumnIndexOrThrow("jenna_recipient_ids_preview"))
            if (idsRaw != null && idsRaw.codePointCount(0, idsRaw.length) > 4096) {
                throw InvalidStateError("The telephony provider recipient identity exceeds the supported bound")
            }
            // StringTokenizer splits on whitespace, so "3 7 12" yields 3, 7 and 12; a blank value
            // gives no recipients.
            val idsText = idsRaw?.trim().orEmpty()
            val recipientIds: List<Long> =
                if (idsText.isEmpty()) {
                    emptyList()
                } else {
                    val ids = ArrayList<Long>()
                    val seen = HashSet<Long>()
                    val tokenizer = StringTokenizer(idsText)
                    while (tokenizer.hasMoreTokens()) {
                        val token = tokenizer.nextToken()
                        val id = token.toLongOrNull()
                            ?: throw IllegalArgumentException("Invalid canonical recipient ID: $token")
                        // Ids must be positive, numeric and unique, so "3 7 3" fails on the second
                        // 3 with IllegalArgumentException.
                        require(id > 0) {
                            "Canonical recipient IDs must be positive: $id"
                        }
                        require(seen.add(id)) {
                            "Duplicate canonical recipient ID: $id"
                        }
                        // Checked before the add, so 128 ids are accepted and a 129th throws.
                        if (ids.size == 128) {
                            throw InvalidStateError("A telephony thread exceeds the supported recipient count")
                        }
                        ids += id
                    }
                    ids
                }

            val timestampMs =
                if (threadIdsOnly) 0L else cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Threads.DATE))
            // Ids-only rows count as read, so they never look unread.
            val isRead = threadIdsOnly || cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Threads.READ)) != 0
            val failed = errors
            // A negative error count throws; a positive one becomes hasFailedMessage.
            if (failed < 0) throw IllegalStateException("Thread $conversationId has a negative error count")

            threads +=
                ConversationProviderRow(
                    conversationId,
                    recipientIds,
                    snippetText.text,
                    snippetText.sourceTruncated,
                    timestampMs,
                    unread,
                    isRead,
                    failed > 0,
                )
        }
        return threads
    }

    /**
     * Every thread, newest first, with its recipients' canonical addresses and contacts, its draft
     * flag and whether its snippet comes from an MMS (a non-zero snippet charset). No category is
     * set here. Throws when the provider cannot be read.
     */
    suspend fun findAll(): List<Conversation> {
        // Unlike loadThread, a missing permission here throws SecurityException instead of
        // returning LoadBlocked.
        if (!hasReadSmsPermission()) throw SecurityException("READ_SMS is not granted")
        val rows = withContext(ioDispatcher) { queryThreads(null, threadIdsOnly = false) }
        // An empty provider skips the draft, MMS-snippet and address queries.
        if (rows.isEmpty()) return emptyList()
        return toConversations(rows)
    }

    /** One thread as the list shows it (no category); a missing READ_SMS is Empty. */
    suspend fun loadConversation(threadId: Long): ThreadLookup =
        when (val loaded = loadThread(threadId)) {
            is LoadSuccess ->
                try {
                    // A missing thread still yields Found, with a null value; single() holds
                    // because exactly one row goes in.
                    ThreadLookup.Found(loaded.value?.let { toConversations(listOf(it)).single() })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ThreadLookup.Failed(e)
                }
            LoadBlocked -> ThreadLookup.Empty
            is LoadFailure -> ThreadLookup.Failed(loaded.error)
        }

    private suspend fun toConversations(rows: List<ConversationProviderRow>): List<Conversation> {
        // Three provider reads run in sequence; any exception propagates to the caller, and only
        // contact lookup failures are absorbed.
        val drafts = withContext(ioDispatcher) { loadDraftThreadIds() }
        val mmsSnippets = withContext(ioDispatcher) { loadMmsSnippetThreadIds() }
        val addresses = withContext(ioDispatcher) { draftSource.resolveAddresses(flattenRecipientIds(rows)) }
        val contacts =
            when (val resolved = resolveContacts(LinkedHashSet(addresses.values))) {
                is LoadSuccess -> resolved.value
                // As for a single thread, a blocked or failed contact lookup leaves the names out.
                LoadBlocked, is LoadFailure -> emptyMap()
            }
        // Output keeps the provider's newest-first row order; the null argument is the category
        // left unset.
        return rows.map { row ->
            Conversation(
                row.threadId,
                listAssembler.assemble(row.canonicalRecipientIds, addresses, contacts),
                row.snippet,
                row.snippetSourceTruncated,
                row.timestampMillis,
                row.messageCount,
                row.isRead,
                row.threadId in drafts,
                row.hasFailedMessage,
                null,
                row.threadId in mmsSnippets,
            )
        }
    }

    /**
     * Threads whose snippet charset is non-zero are the ones with an MMS snippet; a null cursor
     * throws.
     */
    private fun loadMmsSnippetThreadIds(): Set<Long> = contentResolver
        .query(THREADS_URI, arrayOf(Telephony.Threads._ID), "${Telephony.Threads.SNIPPET_CHARSET} != 0", null, null)
        ?.use { cursor ->
            val result = mutableSetOf<Long>()
            while (cursor.moveToNext()) result += cursor.getLong(0)
            result
        }
        ?: throw IllegalStateException("The telephony threads provider returned no cursor")

    /**
     * Whether the app may read SMS. */
    fun hasReadSmsPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_SMS,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Loads the full provider row of a single thread.
     */
    suspend fun loadThread(threadId: Long): LoadOutcome<ConversationProviderRow?> {
        // Non-positive ids fail without touching the provider.
        if (threadId <= 0L) {
            return LoadFailure(
                IllegalArgumentException("A positive thread ID is required"),
            )
        }
        val outcome: LoadOutcome<List<ConversationProviderRow>> =
            withContext(ioDispatcher) {
                // The permission is checked inside the IO block, right before the query that needs
                // it.
                if (!hasReadSmsPermission()) {
                    LoadBlocked
                } else {
                    try {
                        LoadSuccess(queryThreads(threadId, threadIdsOnly = false))
                    } catch (e: SecurityException) {
                        LoadBlocked
                    } catch (e: Exception) {
                        LoadFailure(e)
                    }
                }
            }
        return when (outcome) {
            is LoadSuccess ->
                if (outcome.value.size > 1) {
                    LoadFailure(
                        IllegalStateException("The telephony provider returned duplicate thread $threadId rows"),
                    )
                } else {
                    LoadSuccess(outcome.value.firstOrNull())
                }
            LoadBlocked -> LoadBlocked
            is LoadFailure -> LoadFailure(outcome.error)
        }
    }

    /**
     * Loads a thread and attaches the contact metadata of its recipients; a failed contact
     * lookup leaves the recipients without contact data.
     */
    suspend fun loadThreadWithContacts(threadId: Long): LoadOutcome<ConversationThreadContext?> {
        // lookupThread does the blocking work on ioDispatcher; a missing thread returns success
        // with null before any contact lookup.
        val thread =
            when (val outcome = withContext(ioDispatcher) { lookupThread(threadId) }) {
                is LoadSuccess -> outcome.value ?: return LoadSuccess(null)
                LoadBlocked -> return LoadBlocked
                is LoadFailure -> return LoadFailure(outcome.error)
            }
        // Recipient addresses in order, with duplicates removed, as the key set for the contact
        // lookup.
        val addresses = LinkedHashSet<String>()
        thread.recipients.forEach { addresses.add(it.address) }
        val contacts =
            when (val resolved = resolveContacts(addresses)) {
                is LoadSuccess -> resolved.value
                // A contact lookup that is blocked or fails still returns the thread, only without
                // names or photos.
                LoadBlocked, is LoadFailure -> emptyMap()
            }
        return LoadSuccess(
            ConversationThreadContext(
                thread.threadId,
                ArrayList(
                    thread.recipients.map { recipient ->
                        val contact = contacts[recipient.address]
                        // When no contact matches an address, the id, name and photo fields are
                        // null.
                        ConversationRecipient(
                            recipient.canonicalRecipientId,
                            recipient.address,
                            contact?.contactId,
                            contact?.displayName,
                            contact?.photoUri,
                        )
                    },
                ),
            ),
        )
    }

    /** The thread of exactly these recipients, found or created by the telephony provider. */
    @Suppress("UNCHECKED_CAST")
    suspend fun resolveThreadId(recipients: Set<String>): LoadResult<Long> =
        withContext(ioDispatcher, ResolveThreadIdAction(this, recipients, null) as suspend CoroutineScope.() -> LoadResult<Long>)

    /**
     * Queries one thread, or all threads when [threadId] is null. */
    fun queryThreads(
        threadId: Long?,
        threadIdsOnly: Boolean,
    ): List<ConversationProviderRow> {
        // A null threadId leaves both selection and arguments null, which queries every thread.
        val query = threadId?.let { arrayOf(it.toString()) }
        val selection = query?.let { "${Telephony.Threads._ID} = ?" }
        val projection = if (threadIdsOnly) THREAD_ID_PROJECTION else THREAD_PROJECTION
        // Full reads sort newest first, with a higher id breaking ties between equal dates;
        // ids-only reads sort by ascending id.
        val sortOrder =
            if (threadIdsOnly) "${Telephony.Threads._ID} ASC" else "${Telephony.Threads.DATE} DESC, ${Telephony.Threads._ID} DESC"
        return contentResolver
            .query(
                THREADS_URI,
                projection,
                selection,
                query,
                sortOrder,
            )?.use { cursor -> readThreads(cursor, threadIdsOnly) }
            ?: throw IllegalStateException("The telephony threads provider returned no cursor")
    }

    /**
     * Looks up a thread with its recipients' canonical addresses.
     */
    /** The thread with its recipients, without waiting on anything but the provider. */
    fun findThread(threadId: Long): LookupResult<ConversationThreadContext> =
        when (val outcome = lookupThread(threadId)) {
            is LoadSuccess -> outcome.value?.let(::Found) ?: NotFound
            // Blocked and failed lookups both collapse into NotFound, so callers cannot tell them
            // from a missing thread.
            LoadBlocked, is LoadFailure -> NotFound
        }

    /**
     * Runs on the caller's thread, so callers such as loadThreadWithContacts move it onto
     * ioDispatcher themselves.
     */
    fun lookupThread(threadId: Long): LoadOutcome<ConversationThreadContext?> {
        if (threadId <= 0L) {
            return LoadFailure(
                IllegalArgumentException("A positive thread ID is required"),
            )
        }
        if (!hasReadSmsPermission()) {
            return LoadBlocked
        }
        return try {
            // Only ids and recipients are read; counts, date and snippet are not needed here.
            val threads = queryThreads(threadId, threadIdsOnly = true)
            if (threads.size > 1) {
                return LoadFailure(
                    IllegalStateException("The telephony provider returned duplicate thread $threadId rows"),
                )
            }
            val row = threads.firstOrNull() ?: return LoadSuccess(null)
            val recipientIds = row.canonicalRecipientIds
            // Addresses come from the provider alone; contacts are passed as an empty map, so no
            // contact data is attached at this step.
            val addresses = draftSource.resolveAddresses(recipientIds.toSet())
            val recipients = listAssembler.assemble(recipientIds, addresses, emptyMap())
            LoadSuccess(ConversationThreadContext(row.threadId, recipients))
        } catch (e: SecurityException) {
            LoadBlocked
        } catch (e: Exception) {
            LoadFailure(e)
        }
    }

    /**
     * Resolves contact metadata for [addresses], using the in-memory cache first and the
     * contacts provider for the rest.
     */
    suspend fun resolveContacts(addresses: LinkedHashSet<String>): LoadOutcome<Map<String, ContactMetadataRecord>> {
        // With no addresses, neither the cache nor the contacts provider is consulted.
        if (addresses.isEmpty()) {
            return LoadSuccess(emptyMap())
        }
        // Without a cache, the whole set goes to the contacts provider in one call.
        val cache = contactMetadataCache ?: return contactsReader.loadContacts(addresses)
        val resolved = LinkedHashMap<String, ContactMetadataRecord>()
        val unresolved = LinkedHashSet<String>()
        for (address in addresses) {
            var entry: ContactMetadataRecord? = null
            // The snapshot is read again for each address, so the cache may change between
            // iterations.
            val snapshot = cache.cache as ContactCacheSnapshot?
            if (snapshot != null) {
                val keys = ArrayList<String>(2)
                ContactCacheSnapshot.addLookupKeys(address, keys)
                // All usable keys must point at the same contact; the lowest entry index wins.
                var match: ContactCacheSnapshot.IndexEntry? = null
                // Example: keys pointing at contact 5 via entries 3 and 1 pick entry 1; a key
                // pointing at contact 8 instead sets conflict, and the address goes unresolved.
                var conflict = false
                for (key in keys) {
                    val candidate = snapshot.index[key]
                    // Ambiguous keys and keys missing from the index are ignored, not counted as
                    // conflicts.
                    if (candidate == null || candidate.ambiguous) {
                        continue
                    }
                    if (match == null) {
                        match = candidate
                        continue
                    }
                    if (match.contactId != candidate.contactId) {
                        conflict = true
                        break
                    }
                    if (candidate.entryIndex < match.entryIndex) {
                        match = candidate
                    }
                }
                if (!conflict && match != null) {
                    entry = snapshot.entries[match.entryIndex]
                }
            }
            // A cached entry without a display name uses its address as the name.
            if (entry != null) {
                resolved[address] =
                    ContactMetadataRecord(
                        entry.phoneDataId,
                        entry.contactId,
                        entry.lookupKey,
                        entry.displayName ?: entry.address,
                        entry.address,
                        entry.normalizedAddress,
                        entry.photoUri,
                    )
            } else {
                unresolved.add(address)
            }
        }
        // Every address was found in the cache, so the contacts provider is never queried.
        if (unresolved.isEmpty()) {
            return LoadSuccess(resolved)
        }
        // Provider results are merged over the cache results and win on equal keys; if the
        // provider is blocked or fails, the cache results are discarded too.
        return when (val fetched = contactsReader.loadContacts(unresolved)) {
            is LoadSuccess -> LoadSuccess(resolved + fetched.value)
            LoadBlocked -> LoadBlocked
            is LoadFailure -> LoadFailure(fetched.error)
        }
    }

    companion object {
        /**
         * The threads URI with the simple=true query parameter, used by both queryThreads and
         * loadMmsSnippetThreadIds.
         */
        private val THREADS_URI =
            Telephony.Threads.CONTENT_URI
                .buildUpon()
                .appendQueryParameter("simple", "true")
                .build()
        /**
         * Both substr limits sit one character past the bounds that readThreads enforces, so
         * over-long values are still recognized.
         */
        private val THREAD_PROJECTION =
            arrayOf(
                Telephony.Threads._ID,
                "substr(${Telephony.Threads.RECIPIENT_IDS},1,4097) AS jenna_recipient_ids_preview",
                "substr(${Telephony.Threads.SNIPPET},1,513) AS jenna_thread_snippet_preview",
                Telephony.Threads.DATE,
                Telephony.Threads.MESSAGE_COUNT,
                Telephony.Threads.READ,
                Telephony.Threads.ERROR,
            )
        /**
         * Ids-only projection used by lookupThread; readThreads fills the other fields with
         * defaults.
         */
        private val THREAD_ID_PROJECTION =
            arrayOf(
                Telephony.Threads._ID,
                "substr(${Telephony.Threads.RECIPIENT_IDS},1,4097) " +
                    "AS jenna_recipient_ids_preview",
            )
        /**
         * The draft query reads only the thread id column.
         */
        private val DRAFT_PROJECTION = arrayOf(Telephony.TextBasedSmsColumns.THREAD_ID)
    }
}
