/*
 * Limit violation for an attachment whose well-formed content type is on neither allow-list.
 */
package app.draft

internal data class UnsupportedMimeType(val index: Int, val contentType: String) : LimitViolation
