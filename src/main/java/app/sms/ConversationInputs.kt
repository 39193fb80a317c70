package app.sms

import app.composer.image.ComposerImageToken
import app.composer.image.LeaseOwnerKey

/**
 * What a conversation intent carries once [parseConversationIntent] accepted it. Blank address and
 * title, an empty body and an invalid subscription id arrive as null.
 */
data class ConversationInputs(
    val threadId: Long,
    val address: String?,
    val subscriptionId: Int?,
    val title: String?,
    val initialBody: String?,
    val imageToken: ComposerImageToken?,
    val leaseOwner: LeaseOwnerKey?,
    val targetMessageId: Long?,
)

/** The outcome of [parseConversationIntent]: [Valid] or the first problem found. */
sealed interface ParsedIntent

class Valid(val inputs: ConversationInputs) : ParsedIntent

object MissingThreadId : ParsedIntent

object MissingTargetMessage : ParsedIntent

object InvalidImageToken : ParsedIntent

object NoConversation : ParsedIntent
