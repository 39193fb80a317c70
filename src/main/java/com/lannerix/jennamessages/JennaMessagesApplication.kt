package com.lannerix.jennamessages

import android.app.Application
import app.conversation.ConversationListCacheManager
import com.lannerix.jennamessages.account.Analytics
import com.lannerix.jennamessages.account.AuthenticatedUserSynchronizer
import com.lannerix.jennamessages.account.Diagnostics
import com.lannerix.jennamessages.account.GoogleAuthManager

/** The application: holds the app-wide services that the screens, receivers and workers read. */
open class JennaMessagesApplication : Application() {
    val conversationListCacheManager by lazy { ConversationListCacheManager(this) }
    val analytics by lazy { Analytics(this) }
    val googleAuthManager by lazy { GoogleAuthManager(this) }
    val authenticatedUserSynchronizer by lazy { AuthenticatedUserSynchronizer(this, googleAuthManager.third) }
    val diagnostics by lazy { Diagnostics(this) }
}
