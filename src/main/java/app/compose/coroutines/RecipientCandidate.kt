/*
 * Input to RecipientSelection.add: a shown name, a raw address and an optional normalized address
 * hint.
 */
package app.compose.coroutines

internal data class RecipientCandidate(
    val displayName: String,
    val address: String,
    val normalizedAddressHint: String?
)
