/*
 * Value holder carrying the authoritative parsed record for a duplicate, printed as
 * Duplicate(...).
 */
package mms.staging

internal data class DuplicateOutcome(
    val authoritative: ParsedRecord,
) {
    override fun toString(): String = "Duplicate(authoritative=$authoritative)"
}
