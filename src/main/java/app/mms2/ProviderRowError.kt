package app.mms2

/** What is wrong with a stored MMS row, as an MmsProviderRowIssue reports it. */
enum class ProviderRowError {
    MALFORMED_PROVIDER_ROW,
    DISPLAY_VALUE_TRUNCATED,
    HEADER_PREVIEW_UNAVAILABLE,
}
