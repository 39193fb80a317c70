package app.draft

/**
 * Limit violation carrying a normalized address, under the name SelfRecipient.
 */
data class SelfRecipient(
    val normalizedAddress: String,
) : LimitViolation
