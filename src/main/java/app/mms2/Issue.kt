/*
 * Wraps an MmsProviderRowIssue so it can be reported as a DraftIssueValue.
 */
package app.mms2

data class Issue(
    val value: MmsProviderRowIssue,
) : DraftIssueValue
