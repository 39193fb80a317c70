/*
 * Keeps a day-stamped snapshot of contact metadata in memory and in an atomic file, refreshing it
 * from the contacts provider. start runs one initial load under the mutex: it checks permission,
 * registers a content observer, adopts the stored snapshot if it is newer, then fetches contacts
 * unless today's snapshot is already present. requestRefresh merges later requests into a single
 * refreshLoop coroutine, coordinated by flags under refreshLock. Each replacement of
 * cacheHolder.cache bumps the counter and pushes the new version into the holder flow; losing
 * permission clears the cache, deletes the file and unregisters the observer.
 */
package app.contacts.cache

import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.AtomicFile
import android.util.Log
import app.compose.coroutines.ChangeObserver
import app.executors.MessagingUtils
import app.result.Err
import app.result.NoPermission
import app.result.Success
import app.wrapper.Wrapper
import com.lannerix.jennamessages.JennaMessagesApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.time.Clock
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

private const val TAG = "ContactMetadataCache"

internal class ContactMetadataCache(
    application: JennaMessagesApplication,
    private val cacheHolder: ContactCacheHolder
) {
    /**
     * Used only for today's epoch day, which stamps each snapshot and decides whether a fetch is
     * needed.
     */
    private val clock = Clock.systemDefaultZone()

    private val context = application.applicationContext

    private val provider = ContactsReader(context, Dispatchers.IO)

    /**
     * Its value is used as the AtomicFile that holds the stored snapshot.
     */
    private val storage = Wrapper(context, 6)

    /**
     * SupervisorJob keeps one failed child from cancelling the others, so a failed refresh does
     * not stop later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Serializes the initial load and every refresh, so at most one fetchAndStore runs at a time.
     */
    private val mutex = Mutex()

    private val started = AtomicBoolean(false)

    private val refreshLock = Any()

    private val observerLock = Any()

    /**
     * refreshScheduled is true while a refreshLoop is launched or running; refreshRequested and
     * forceRefresh record pending work. All three are read and written only under refreshLock.
     */
    private var refreshScheduled = false

    private var refreshRequested = false

    private var forceRefresh = false

    private val contentObserver = ChangeObserver(this, Handler(Looper.getMainLooper()), 1)

    /**
     * Guarded by observerLock so register and unregister each happen at most once per state
     * change.
     */
    private var observerRegistered = false

    /** Loads the stored snapshot, then the contacts, and starts observing them; once. */
    fun start() {
        if (started.compareAndSet(false, true)) scope.launch { LoadCacheLauncher(this@ContactMetadataCache)() }
    }

    /**
     * Initial load: without permission everything is cleared; otherwise observer, then disk
     * snapshot, then a non-forced fetch, so a stored snapshot from today avoids reading contacts
     * at all.
     */
    internal suspend fun refreshWithLock() {
        mutex.withLock {
            if (!provider.hasContactsPermission()) {
                clearCache()
                return
            }
            registerObserver()
            loadFromDisk()
            fetchAndStore(false)
        }
    }

    /**
     * Each pass takes and resets the pending flags under refreshLock, so several requests merge
     * into one fetch and a request arriving mid-fetch causes one more pass; forced wins if any
     * merged request was forced. With nothing pending it clears refreshScheduled and exits, so the
     * next requestRefresh launches a fresh loop.
     */
    private suspend fun refreshLoop() {
        while (true) {
            val request = synchronized(refreshLock) {
                if (!refreshRequested) {
                    refreshScheduled = false
                    null
                } else {
                    RefreshRequest(forceRefresh).also {
                        refreshRequested = false
                        forceRefresh = false
                    }
                }
            } ?: return
            try {
                mutex.withLock {
                    fetchAndStore(request.force)
                }
            } catch (e: CancellationException) {
                synchronized(refreshLock) {
                    refreshScheduled = false
                }
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Contact metadata refresh failed", e)
            }
        }
    }

    /**
     * Bumps the version only when a snapshot was dropped, so repeated clears do not notify
     * listeners.
     */
    private fun clearCache() {
        if (cacheHolder.cache != null) {
            cacheHolder.cache = null
            val version = (cacheHolder.counter as AtomicLong).incrementAndGet()
            (cacheHolder.holder as MutableStateFlow<Long>).value = version
        }
        try {
            (storage.value as AtomicFile).delete()
        } catch (e: Exception) {
            Log.e(TAG, "Contact metadata cache could not be cleared", e)
        }
        synchronized(observerLock) {
            if (observerRegistered) {
                try {
                    context.contentResolver.unregisterContentObserver(contentObserver)
                } catch (e: Exception) {
                    Log.e(TAG, "Contacts observer could not be unregistered", e)
                }
                observerRegistered = false
            }
        }
    }

    private fun registerObserver() {
        synchronized(observerLock) {
            if (observerRegistered) {
                return
            }
            try {
                context.contentResolver.registerContentObserver(
                    ContactsContract.AUTHORITY_URI,
                    true,
                    contentObserver
                )
                observerRegistered = true
            } catch (e: SecurityException) {
                Log.e(TAG, "Contacts observer could not be registered", e)
            }
        }
    }

    /**
     * Adopts the stored snapshot only when nothing is cached or its day is newer; a missing file
     * or a read error leaves the cache untouched, the latter logged. Example: cached day 19000 and
     * stored day 19001 replaces it; equal days keep the in-memory copy.
     */
    private fun loadFromDisk() {
        val stored = try {
            (storage.value as AtomicFile).openRead().use { input ->
                MessagingUtils.readContactMetadataCache(input)
            }
        } catch (e: FileNotFoundException) {
            null
        } catch (e: Exception) {
            Log.e(TAG, "Stored contact metadata could not be read", e)
            return
        } ?: return
        val currentSnapshot = cacheHolder.cache as ContactCacheSnapshot?
        if (currentSnapshot == null ||
            stored.epochDay > currentSnapshot.epochDay
        ) {
            cacheHolder.cache = stored
            val version = (cacheHolder.counter as AtomicLong).incrementAndGet()
            (cacheHolder.holder as MutableStateFlow<Long>).value = version
        }
    }

    /**
     * Without force, a snapshot already stamped today skips the provider read: cached day 19000
     * checked on day 19000 returns early, on day 19001 reloads.
     */
    private suspend fun fetchAndStore(force: Boolean) {
        if (!provider.hasContactsPermission()) {
            clearCache()
            return
        }
        registerObserver()
        val today = LocalDate.now(clock).toEpochDay()
        val current = cacheHolder.cache as ContactCacheSnapshot?
        if (!force && current != null && current.epochDay == today) {
            return
        }
        // Err logs and keeps the current snapshot; NoPermission clears as for a missing
        // permission; Success maps each identity to a record, storing a blank or whitespace-only
        // display name as null.
        val contacts = when (
            val outcome = withContext(provider.ioDispatcher) {
                provider.loadIdentitiesSuspend()
            }
        ) {
            is Err -> {
                Log.e(TAG, "Contacts could not be read for metadata cache", outcome.value)
                return
            }

            NoPermission -> {
                clearCache()
                return
            }

            is Success -> outcome.value.map { contact ->
                ContactMetadataRecord(
                    phoneDataId = contact.phoneDataId,
                    contactId = contact.contactId,
                    lookupKey = contact.lookupKey,
                    displayName = contact.displayName.trim().ifEmpty { null },
                    address = contact.address,
                    normalizedAddress = contact.normalizedAddress,
                    photoUri = contact.photoUri
                )
            }
        }
        val snapshot = ContactCacheSnapshot(
            epochDay = today,
            contacts = contacts
        )
        // Re-read: the cache may have changed while contacts were being loaded.
        val latest = cacheHolder.cache as ContactCacheSnapshot?
        if (latest == null ||
            latest.epochDay != today ||
            latest.contacts != snapshot.contacts
        ) {
            // Reached only when the day changed or the contact list differs, so identical data
            // causes no version bump and no disk write.
            cacheHolder.cache = snapshot
            val version = (cacheHolder.counter as AtomicLong).incrementAndGet()
            (cacheHolder.holder as MutableStateFlow<Long>).value = version
            // failWrite discards partial output so the previous file stays intact; write errors
            // are only logged, after the in-memory snapshot has already been replaced.
            try {
                val file = storage.value as AtomicFile
                var output: FileOutputStream? = null
                try {
                    output = file.startWrite()
                    MessagingUtils.writeContactMetadataCache(output, snapshot)
                    file.finishWrite(output)
                } catch (e: Exception) {
                    if (output != null) {
                        file.failWrite(output)
                    }
                    throw e
                }
            } catch (e: Exception) {
                Log.e(TAG, "Contact metadata cache could not be stored", e)
            }
        }
    }

    /**
     * Marks work pending and launches refreshLoop only if none is scheduled; a set force flag
     * stays until the loop consumes it.
     */
    fun requestRefresh(force: Boolean) {
        val alreadyScheduled = synchronized(refreshLock) {
            refreshRequested = true
            if (force) {
                forceRefresh = true
            }
            val scheduled = refreshScheduled
            if (!scheduled) {
                refreshScheduled = true
            }
            scheduled
        }
        if (alreadyScheduled) {
            return
        }
        scope.launch {
            refreshLoop()
        }
    }
}
