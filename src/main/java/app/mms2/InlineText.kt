/*
 * Holds text as a binary source, flagging whether the source was truncated.
 */
package app.mms2

internal data class InlineText(
    val text: String?,
    val sourceTruncated: Boolean
) : BinarySource
