/*
 * Limit violation naming a recipient by role and index, with detail.
 */
package app.draft

data class InvalidRecipient(
    val role: RecipientRole,
    val index: Int,
    val detail: String,
) : LimitViolation
