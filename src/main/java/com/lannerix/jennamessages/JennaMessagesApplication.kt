package com.lannerix.jennamessages

import android.app.Application
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.avatars.ContactAvatarRepository
import app.mms.AppComponents
import app.contacts.cache.ContactCacheHolder
import app.contacts.cache.ContactMetadataCache
import app.conversation.ConversationListCache
import app.conversation.ConversationListCache2
import com.lannerix.jennamessages.account.Analytics
import com.lannerix.jennamessages.account.AuthenticatedUserSynchronizer
import com.lannerix.jennamessages.account.GoogleAuthManager
import com.lannerix.jennamessages.ai.AiBackfillWorker
import com.lannerix.jennamessages.ai.AiReconciliationWorker
import com.lannerix.jennamessages.settings.Diagnostics

/** The application: holds the app-wide services that the screens, receivers and workers read. */
open class JennaMessagesApplication : Application() {
    internal val conversationListCacheManager by lazy { ConversationListCache2(this, conversationListCache) }
    val analytics by lazy { Analytics(this) }
    val googleAuthManager by lazy { GoogleAuthManager(this) }
    val authenticatedUserSynchronizer by lazy { AuthenticatedUserSynchronizer(googleAuthManager.firebaseAuth) }
    val diagnostics by lazy { Diagnostics(this) }

    /** Draws the fallback avatars of contacts without a photo. */
    val contactAvatarRepository by lazy { ContactAvatarRepository(this) }

    /** The conversation list last loaded, shown at once when the inbox opens. */
    val conversationListCache = ConversationListCache()

    /** The contacts' phone rows of the day, read before the contacts provider is asked. */
    val contactMetadataCache = ContactCacheHolder()

    /** Fills contactMetadataCache from the stored snapshot and the contacts provider, and follows its changes. */
    private val contactMetadataCacheManager by lazy { ContactMetadataCache(this, contactMetadataCache) }

    override fun onCreate() {
        super.onCreate()
        // The contacts' snapshot of the day first, which the list's names are read from.
        contactMetadataCacheManager.start()
        // Fills conversationListCache from the list stored at the last run, then from the
        // provider, and keeps it current while SMS and MMS change.
        conversationListCacheManager.start()
        // The AI store's start: the one-time inbox backfill (KEEP: it finishes once, then stays
        // done) and a pass that re-queues rows whose classification never went out.
        val workManager = WorkManager.getInstance(this)
        workManager.enqueueUniqueWork("ai-backfill", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<AiBackfillWorker>().build())
        workManager.enqueueUniqueWork("ai-reconciliation", ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<AiReconciliationWorker>().build())
        // The incoming MMS graph's leaf components, ready before a push arrives.
        AppComponents.warmUp(this)
    }
}
