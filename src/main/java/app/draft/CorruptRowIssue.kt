/*
 * Pairs a journal row handle with the reason that row was judged corrupt.
 */
package app.draft

data class OutgoingMmsJournalCorruptRowIssue(
    val handle: JournalRowHandle,
    val reason: CorruptRowReason
)
