/*
 * Keeps the app-wide conversation cache filled from the SMS and MMS providers and from a copy
 * stored in the no-backup files directory. requestReconcile merges bursts of requests into one
 * refresher coroutine through two flags guarded by stateLock, and reconcileUntilIdle clears them
 * one pass at a time. The mutex keeps reads of the stored copy and provider reloads from running
 * at once. Each successful reload replaces the cache and is written back to the stored copy.
 */
package app.conversation

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Telephony
import android.util.Log
import android.util.AtomicFile
import app.compose.coroutines.ChangeObserver
import app.messages.MessagingUtils
import app.messages.readConversationList
import app.messages.writeConversationList
import java.io.File
import app.result.ThreadList
import com.lannerix.jennamessages.JennaMessagesApplication
import java.io.FileNotFoundException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ConversationListCache2(
    application: JennaMessagesApplication,
    internal val cache: ConversationListCache,
) {
    private val context = application.applicationContext
    val dispatcher = Dispatchers.IO
    internal val repository = ThreadRepository(context, dispatcher)
    // The file CallbackAdapter's kind 8 holds as its payload.
    private val storage = AtomicFile(File(context.noBackupFilesDir, "conversation_list_cache"))
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    internal val mutex = Mutex()
    private val running = AtomicBoolean(false)
    private val stateLock = Any()
    private val observerLock = Any()
    private val observer = ChangeObserver(this, Handler(Looper.getMainLooper()), 2)
    /**
     * reconcileRequested means a reload is still owed. reconcileQueued means a refresher has been
     * launched and has not yet drained the requests. Both are read and written only under
     * stateLock.
     */
    private var reconcileRequested = false
    private var reconcileQueued = false
    private var observersRegistered = false

    @Volatile
    private var lastLoadTime = 0L

    fun requestReconcile() {
        // Two quick calls: the first sets both flags and launches, the second finds
        // reconcileQueued true, only marks the request, and returns, so the running refresher
        // serves it.
        val queued = synchronized(stateLock) {
            reconcileRequested = true
            val already = reconcileQueued
            if (!already) reconcileQueued = true
            already
        }
        if (queued) return
        scope.launch { ConversationCacheRefresher(this@ConversationListCache2).refresh() }
    }

    // Keeps reloading while new requests arrived during the previous pass.
    internal suspend fun reconcileUntilIdle() {
        while (true) {
            val shouldReload = synchronized(stateLock) {
                // Clearing reconcileQueued in the same locked step that finds no request closes
                // the race. A later request launches a new refresher, and an earlier one gets
                // another loop.
                if (!reconcileRequested) {
                    reconcileQueued = false
                    false
                } else {
                    reconcileRequested = false
                    true
                }
            }
            if (!shouldReload) return
            try {
                reloadConversations()
            } catch (cancellation: CancellationException) {
                // Clearing the queued flag lets a later requestReconcile launch again after
                // cancellation. Other errors are only logged, and the loop goes on to check for
                // newer requests.
                synchronized(stateLock) { reconcileQueued = false }
                throw cancellation
            } catch (error: Exception) {
                Log.e("ConversationListCache", "Conversation list reconcile failed", error)
            }
        }
    }

    /** Reloads one thread's row after a message was written outside the screens. */
    suspend fun refreshConversation(threadId: Long) {
        ConversationSnippetLoader(this, threadId).load()
    }

    /** Fills the cache from the stored list, then from the provider, and starts observing it. */
    fun start() {
        scope.launch { ConversationCacheInitializer(this@ConversationListCache2).initialize() }
    }

    suspend fun runReconcile() {
        // The stored list is read under the lock. The lock is released before reloadConversations
        // because that method takes the non-reentrant Mutex itself.
        mutex.withLock {
            registerObservers()
            readStoredList()
        }
        reloadConversations()
    }

    private fun registerObservers() {
        synchronized(observerLock) {
            // The flag is set only after both registrations succeed, so a SecurityException leaves
            // it false and the next call tries again.
            if (observersRegistered) return
            try {
                context.contentResolver.registerContentObserver(
                    Telephony.Sms.CONTENT_URI,
                    true,
                    observer
                )
                context.contentResolver.registerContentObserver(
                    Telephony.Mms.CONTENT_URI,
                    true,
                    observer
                )
                observersRegistered = true
            } catch (error: SecurityException) {
                Log.e("ConversationListCache", "Conversation list observer could not be registered", error)
            }
        }
    }

    private fun readStoredList() {
        val values = try {
            storage.openRead().use { MessagingUtils.readConversationList(it) }
        } catch (missing: FileNotFoundException) {
            null
        } catch (error: Exception) {
            Log.e("ConversationListCache", "Stored conversation list could not be read", error)
            null
        }
        // The stored copy only fills an empty cache and never overwrites a list already loaded.
        if (values != null && cache.conversations == null) cache.setConversations(values)
    }

    internal fun writeStoredList() {
        val values = cache.conversations ?: return
        try {
            val file = storage
            val output = file.startWrite()
            try {
                MessagingUtils.writeConversationList(output, values)
                // finishWrite swaps in the new file in one step, and failWrite drops the partial
                // output so the previous copy stays. The error is then logged by the outer catch.
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
        } catch (error: Exception) {
            Log.e("ConversationListCache", "Conversation list cache could not be stored", error)
        }
    }

    internal suspend fun reloadConversations() {
        mutex.withLock {
            registerObservers()
            lastLoadTime = SystemClock.elapsedRealtime()
            // The load time is stamped before the query starts. Empty and Failure results leave
            // both the cache and the stored copy unchanged.
            when (val result = withContext(repository.ioDispatcher) { CallbackOutcome(repository) }) {
                is ThreadList.Success -> {
                    cache.setConversations(result.conversations)
                    writeStoredList()
                }
                ThreadList.Empty, is ThreadList.Failure -> Unit
            }
        }
    }
}
