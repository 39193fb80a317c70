/*
 * A ComposerTarget case made of a thread id and a list of recipient strings.
 */
package app.messaging3

data class GroupMms(
    val threadId: Long,
    val recipients: List<String>
) : ComposerTarget
