/*
 * Failure result pairing a provider field name with a detail string.
 */
package app.mms2

internal data class UnsupportedProviderRepresentation(
    val field: String,
    val detail: String
) : FailureResult
