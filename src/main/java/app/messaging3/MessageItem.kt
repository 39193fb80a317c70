/*
 * A thread row for one message. Its key joins the lowercased source name and the provider id, so a
 * source named SMS with id 42 gives "sms:42".
 */
package app.messaging3

data class MessageItem(
    val message: UnifiedTimelineMessage,
    val groupPosition: GroupPosition,
) : ThreadRow {
    override val key = "${message.id.source.name.lowercase()}:${message.id.providerId}"
}
