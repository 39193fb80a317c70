package app.conversation

/**
 * One thread of the list; category survives snippet reloads from the loader.
 */
data class Conversation(
    val threadId: Long,
    val recipients: List<ConversationRecipient>,
    val snippet: String,
    val snippetSourceTruncated: Boolean,
    val timestampMillis: Long,
    val messageCount: Int,
    val isRead: Boolean,
    val hasDraft: Boolean,
    val hasFailedMessage: Boolean,
    val category: String?,
    /** The snippet is an MMS one (a subject or text part), not an SMS body. */
    val isMms: Boolean,
)
