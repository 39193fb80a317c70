package app.messaging3

/**
 * The last loaded timeline of each recently opened thread, shown at once when the thread is opened
 * again (at most 12, the least recently used dropped first). Guard every use with [lock].
 */
object DraftCache {
    val lock: Any get() = this

    val cache: RecentItemCache = DefaultConfig.DEFAULT_CONFIG
}
