/*
 * A RecoveryFailure wrapping the StorageAction that failed on the journal.
 */
package app.draft

internal data class JournalFailure(val reason: StorageAction) : RecoveryFailure {
    override fun toString(): String = "Journal(reason=$reason)"
}
