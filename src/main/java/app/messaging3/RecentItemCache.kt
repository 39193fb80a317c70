/*
 * Map from Long keys to timeline snapshots that keeps at most 12 entries.
 */
package app.messaging3

class RecentItemCache(
    initialCapacity: Int,
    loadFactor: Float,
    accessOrder: Boolean,
) : LinkedHashMap<Long, ConversationTimelineSnapshot>(initialCapacity, loadFactor, accessOrder) {
    /**
     * Checked after each insert: a 13th put evicts the eldest, leaving 12.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ConversationTimelineSnapshot>): Boolean =
        size > 12
}
