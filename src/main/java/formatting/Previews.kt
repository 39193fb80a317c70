package formatting

import app.conversation.ConversationRecipient
import parsing.MessageBody

/** A one-line preview of a message and whether it was cut. */
data class TextPreview(val text: String, val truncated: Boolean)

/** The text with every run of white space as one space, cut to [maxCodePoints] with an ellipsis. */
fun plainTextPreview(maxCodePoints: Int, text: String?): TextPreview =
    cut(text.orEmpty().replace(WHITESPACE, " ").trim(), maxCodePoints, true)

/** The body's lines joined by spaces ([singleLine]) or line breaks, cut like [plainTextPreview]. */
fun richTextPreview(body: MessageBody, maxCodePoints: Int, singleLine: Boolean, ellipsize: Boolean): TextPreview =
    cut(body.lines.joinToString(if (singleLine) " " else "\n") { it.replace(WHITESPACE, " ") }, maxCodePoints, ellipsize)

/** The recipients' contact names, or their addresses where they have none, joined by commas. */
fun recipientTitle(recipients: List<ConversationRecipient>): CharSequence =
    recipients.joinToString(", ") { recipient -> recipient.displayName?.takeIf { it.isNotBlank() } ?: recipient.address }

private val WHITESPACE = Regex("\\s+")

private fun cut(text: String, maxCodePoints: Int, ellipsize: Boolean): TextPreview {
    if (text.codePointCount(0, text.length) <= maxCodePoints) return TextPreview(text, false)
    val end = text.offsetByCodePoints(0, maxCodePoints)
    return TextPreview(text.substring(0, end) + if (ellipsize) "\u2026" else "", true)
}
