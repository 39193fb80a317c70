package parsing

/** A message text as its non-blank lines, each trimmed. */
data class MessageBody(val lines: List<String>)

fun parseMessageBody(text: String?): MessageBody =
    MessageBody(text.orEmpty().lines().map { it.trim() }.filter { it.isNotEmpty() })
