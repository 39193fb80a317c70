package app.mms2

/**
 * Wraps a header row so it can be reported as a DraftIssueValue.
 */
internal data class Header(
    val value: MmsTextDraftHeaderRow,
) : DraftIssueValue
