package app.sms

import app.composer.image.ComposerImageToken
import app.composer.image.LeaseOwnerKey

/** What a conversation intent carries, as read by parseConversationIntent. */
sealed interface ParsedIntent

data object MissingThreadId : ParsedIntent

data object MissingTargetMessage : ParsedIntent

data object InvalidImageToken : ParsedIntent

data object NoConversation : ParsedIntent

data class Valid internal constructor(val inputs: ConversationInputs) : ParsedIntent

/** The extras of a valid conversation intent. */
data class ConversationInputs internal constructor(
    val threadId: Long,
    val address: String?,
    val subscriptionId: Int?,
    val title: String?,
    val initialBody: String?,
    val imageToken: ComposerImageToken?,
    val leaseOwner: LeaseOwnerKey?,
    val targetMessageId: Long?,
)
