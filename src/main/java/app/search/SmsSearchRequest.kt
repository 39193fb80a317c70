/*
 * Search input: the text to look for and the maximum number of matches to return.
 */
package app.search

data class SmsSearchRequest(
    val query: String,
    val limit: Int = 50,
)
