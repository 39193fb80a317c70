/*
 * Holds the ready store's journal entries in insertion order.
 */
package app.composer.image

import java.util.LinkedHashMap

internal data class ReadyState(
    val entries: LinkedHashMap<LeaseOwnerKey, JournalEntry>,
) : StoreState {
    override fun toString() = "Ready(entries=$entries)"
}
