/*
 * Holds a list of addresses and an optional body text.
 */
package app.compose.coroutines

internal data class SmsComposeUriPrefill(
    val addresses: ArrayList<String>,
    val body: String?
)
