/*
 * Wraps a prune report; its toString prints the name Pruned.
 */
package app.mms

data class Pruned2(val report: PruneReport) {
    override fun toString(): String = "Pruned(report=$report)"
}
