/*
 * Limit violation naming an attachment by index, with field and detail.
 */
package app.draft

data class InvalidAttachment(
    val index: Int,
    val field: String,
    val detail: String,
) : LimitViolation
