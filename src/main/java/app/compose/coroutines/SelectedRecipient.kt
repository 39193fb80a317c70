/*
 * One chosen recipient; RecipientSelection.add sets both address fields to the normalized address.
 */
package app.compose.coroutines

internal data class SelectedRecipient(
    val displayName: String,
    val address: String,
    val normalizedAddress: String
)
