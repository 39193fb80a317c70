package app.mms2

/** What a draft issue reports: a [Header] row or a provider row [Issue]. */
sealed interface DraftIssueValue
