package app.lookup

import app.conversation.Conversation

/** One thread loaded for the list: found (null once the provider has no such thread), unreadable, or failed. */
sealed interface ThreadLookup {
    data class Found(val value: Conversation?) : ThreadLookup

    data object Empty : ThreadLookup

    data class Failed(val error: Throwable) : ThreadLookup
}
