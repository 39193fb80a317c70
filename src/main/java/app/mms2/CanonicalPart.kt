/*
 * Holds one message part's headers and body, all as plain strings.
 */
package app.mms2

data class CanonicalPart(
    val contentType: String,
    val name: String,
    val contentId: String,
    val contentLocation: String,
    val body: String,
)
