/*
 * Carries an ordered set of recipient addresses, plus a fallback address and a title.
 */
package app.compose.coroutines

data class RecipientThreadRequest(
    val recipientAddresses: LinkedHashSet<String>,
    val fallbackAddress: String?,
    val fallbackTitle: String
)
