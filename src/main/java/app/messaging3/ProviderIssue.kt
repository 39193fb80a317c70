package app.messaging3

/** A provider problem with one timeline message, as the row shows it. */
data class ProviderIssue(
    val text: String,
)
