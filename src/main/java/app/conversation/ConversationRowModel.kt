package app.conversation

import app.avatars.AvatarStyle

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
    /** The fallback avatar style the row is drawn in, so a row redraws when another is picked. */
    val avatarStyle: AvatarStyle,
    val isUnread: Boolean,
    val hasFailedMessage: Boolean,
    val snippetState: ConversationStatus,
    val categoryIconRes: Int?,
)
