package app.conversation

/**
 * A render-ready row of the conversation list.
 */
data class ConversationRowModel(
    val threadId: Long,
    val title: String,
    val address: String?,
    val snippet: String,
    val time: String,
    val photoUri: String?,
    val avatarSeed: String?,
    val isUnread: Boolean,
    val hasFailedMessage: Boolean,
    val snippetState: ConversationStatus,
    val categoryIconRes: Int?,
)
