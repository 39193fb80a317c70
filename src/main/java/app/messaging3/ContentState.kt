/*
 * Timeline result carrying a loaded snapshot, which prints as Content(snapshot=…).
 */
package app.messaging3

data class ContentState(
    val snapshot: ConversationTimelineSnapshot,
) : TimelineResult {
    override fun toString(): String = "Content(snapshot=$snapshot)"
}
