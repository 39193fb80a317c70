package app.conversation

/** The category chips of the inbox; the selected one is kept under its name. */
enum class ConversationTab { INBOX, UNREAD, BANKING, SHOPPING, PERSONAL, BILLS, APPOINTMENT, OTP, OTHERS }

/** The state a row's snippet shows: a plain snippet, a failed send or a draft. */
enum class ConversationStatus { STANDARD, FAILED, DRAFT }

/** The AI categories that have a chip of their own. */
@Suppress("UNCHECKED_CAST")
internal val INBOX_CATEGORIES: Set<String> = MessageCategories.CATEGORIES as Set<String>
