package app.conversation

import android.content.ContentUris
import android.content.Context
import android.provider.Telephony
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Refreshes the app's conversation caches after a message was written outside the screens: the
 * thread's change is announced under content://mms-sms/conversations, which the caches observe.
 */
class ConversationListCacheManager(private val context: Context) {
    val dispatcher: CoroutineDispatcher = Dispatchers.IO

    fun refreshConversation(threadId: Long) {
        context.contentResolver.notifyChange(ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId), null)
    }
}
