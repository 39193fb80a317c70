package com.lannerix.jennamessages

import android.app.Application
import app.conversation.ConversationListCacheManager

/** The application: holds the app-wide services that the screens, receivers and workers read. */
open class JennaMessagesApplication : Application() {
    val conversationListCacheManager by lazy { ConversationListCacheManager(this) }
}
