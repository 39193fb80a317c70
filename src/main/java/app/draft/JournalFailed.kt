/*
 * Journal result for a failure; its string form prints Failed with the reason.
 */
package app.draft

internal data class JournalFailed(val reason: OutgoingMmsJournalFailure) : JournalResult {
    override fun toString(): String = "Failed(reason=$reason)"
}
