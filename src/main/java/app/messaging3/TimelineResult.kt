package app.messaging3

/** The result of loading a conversation's timeline: [ContentState] or a failure of both providers. */
interface TimelineResult

/** The loaded timeline (rows, SMS messages, SMS availability, thread context) is a ComposerDraft. */
typealias ConversationTimelineSnapshot = ComposerDraft
