/*
 * Pairs a thread ID with the recipient addresses of a text draft.
 */
package app.mms2

data class PreparedMmsTextDraftTarget(
    val expectedThreadId: Long,
    val recipients: List<String>,
)
