/*
 * Holds a thread title plus an optional composer target and notice.
 */
package app.messaging3

data class ConversationThreadUiContext(
    val title: String,
    val composerTarget: ConversationRef?,
    val composerNotice: ComposerNotice?,
)
