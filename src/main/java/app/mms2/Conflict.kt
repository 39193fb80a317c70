/*
 * Carries a recipient mismatch failure as the conflict case of ConflictResult.
 */
package app.mms2

public data class Conflict(val failure: RecipientMismatchError) : ConflictResult
