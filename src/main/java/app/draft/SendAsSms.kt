/*
 * Validation outcome for a plain text send, holding the single recipient and the non-empty text.
 */
package app.draft

internal data class SendAsSms(
    val recipient: String,
    val text: String
) : ValidationOutcome
