package app.result

import app.conversation.Conversation

/** Result of loading every thread of the Telephony provider. */
sealed interface ThreadList {
    data class Success(val conversations: List<Conversation>) : ThreadList

    data object Empty : ThreadList

    data class Failure(val error: Throwable) : ThreadList
}
