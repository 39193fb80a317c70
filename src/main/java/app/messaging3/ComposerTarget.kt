package app.messaging3

/**
 * Where the composer sends: one address ([DirectSms]) or an existing thread with its recipients
 * ([GroupMms]). The screen's parts also name it ConversationRef / ConversationKey, with the two kinds
 * as Pending/ThreadConversationRef and Direct/DraftConversationKey.
 */
sealed interface ComposerTarget

typealias ConversationRef = ComposerTarget
