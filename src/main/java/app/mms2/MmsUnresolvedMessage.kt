/*
 * Holds an MMS row that could not be resolved, with its issue; several fields may be null.
 */
package app.mms2

public data class MmsUnresolvedMessage(
    val messageId: Long,
    val threadId: Long?,
    val messageType: Int,
    val timestampMillis: Long?,
    val subject: String?,
    val issue: MmsProviderRowIssue
)
