package lists

import app.conversation.Conversation

/** Holds the conversations of the list the screen was opened from. */
class ConversationListHolder(var conversations: List<Conversation> = emptyList())
