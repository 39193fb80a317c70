/*
 * Import outcome carrying the committed blob state of a lease.
 */
package app.composer.image

internal data class ImportedState(val state: BlobCommitted) : ImportOutcome {
    override fun toString(): String = "Imported(state=$state)"
}
