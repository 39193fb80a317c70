/*
 * Links a stored state to optional transition bytes and compares the bytes by content.
 */
package app.composer.image

internal class JournalEntry(
    val state: StoreAccessor,
    val transitionEvidence: ByteArray?,
) {
    /**
     * Arrays are compared element by element, and two null arrays count as equal.
     */
    override fun equals(other: Any?) = other is JournalEntry &&
        state == other.state &&
        transitionEvidence.contentEquals(other.transitionEvidence)

    /**
     * A null array adds 0 to the hash.
     */
    override fun hashCode() =
        31 * state.hashCode() + (transitionEvidence?.contentHashCode() ?: 0)

    override fun toString() = "JournalEntry(state=$state, transitionEvidence=${transitionEvidence?.contentToString()})"
}
