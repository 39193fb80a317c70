package app.mms2

/**
 * Wraps a HeaderValue so it can be reported as a DraftIssueValue.
 */
data class Header(
    val value: HeaderValue,
) : DraftIssueValue
