package display

import app.mms.details.BoundedDisplayText

/** A bound for names and MIME types shown under a message. */
private const val MAX_LABEL_CHARACTERS = 256

/**
 * [texts] joined by line breaks and cut to [maxCharacters]; with [ellipsize] a cut text ends with
 * an ellipsis. The result counts as truncated when it was cut or when a source already was.
 */
fun boundDisplayText(
    texts: List<String>,
    maxCharacters: Int,
    ellipsize: Boolean,
    sourceTruncated: Boolean,
): BoundedDisplayText {
    val joined = texts.joinToString("\n")
    if (joined.length <= maxCharacters) return BoundedDisplayText(joined, sourceTruncated)
    // A surrogate pair is never split.
    var end = if (ellipsize) maxCharacters - 1 else maxCharacters
    if (end > 0 && Character.isHighSurrogate(joined[end - 1])) end--
    val cut = joined.substring(0, end)
    return BoundedDisplayText(if (ellipsize) cut.trimEnd() + "\u2026" else cut, true)
}

/**
 * [text] as one line that cannot reorder or hide the text around it: control and bidi-override
 * characters become spaces, runs of spaces one space, and the result is cut with an ellipsis.
 */
fun sanitizeDisplayText(text: String): BoundedDisplayText {
    val cleaned = buildString(text.length) {
        for (c in text) {
            val hidden = Character.isISOControl(c) || Character.getType(c) == Character.FORMAT.toInt()
            append(if (hidden) ' ' else c)
        }
    }.replace(Regex(" {2,}"), " ").trim()
    return boundDisplayText(listOf(cleaned), MAX_LABEL_CHARACTERS, true, false)
}
