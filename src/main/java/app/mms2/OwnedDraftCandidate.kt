/*
 * Pairs a text draft header row with a draft message.
 */
package app.mms2

internal data class OwnedDraftCandidate(
    val header: MmsTextDraftHeaderRow,
    val draft: MmsDraftMessage
)
