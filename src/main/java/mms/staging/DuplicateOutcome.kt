package mms.staging

internal data class DuplicateOutcome(
    val authoritative: TransportCallbackRecord,
) {
    /**
     * Prints as Duplicate(...), without the Outcome suffix of the class name.
     */
    override fun toString(): String = "Duplicate(authoritative=$authoritative)"
}
