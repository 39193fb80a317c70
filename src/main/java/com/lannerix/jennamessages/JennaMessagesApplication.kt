package com.lannerix.jennamessages

import android.app.Application
import app.contacts.cache.ContactCacheHolder
import app.conversation.ConversationListCache

/** The application: holds the app-wide services that the screens, receivers and workers read. */
open class JennaMessagesApplication : Application() {
    /** The conversation list last loaded, shown at once when the inbox opens. */
    val conversationListCache = ConversationListCache()

    /** The contacts' phone rows of the day, read before the contacts provider is asked. */
    val contactMetadataCache = ContactCacheHolder()
}
