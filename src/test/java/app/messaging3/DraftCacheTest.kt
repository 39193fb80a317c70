/*
 * Checks, while holding DraftCache.lock, that DraftCache.cache keeps its keys from least to most
 * recently used and holds twelve: after keys 1 to 12, a read of key 1 and an insert of key 13, key
 * 2 is gone and key 1 sits just before 13.
 */
package app.messaging3

import org.junit.Assert.assertEquals
import org.junit.Test

class DraftCacheTest {
    @Test
    fun keepsTheTwelveMostRecentlyUsedTimelines() {
        val timeline = ComposerDraft(ArrayList<ThreadRow>(), emptyList<Message>(), true, UnresolvedConversationContext)
        synchronized(DraftCache.lock) {
            DraftCache.cache.clear()
            for (threadId in 1L..12L) DraftCache.cache[threadId] = timeline
            // Reading thread 1 makes thread 2 the least recently used, so the 13th drops it.
            DraftCache.cache[1L]
            DraftCache.cache[13L] = timeline
            assertEquals(listOf(3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 1L, 13L), DraftCache.cache.keys.toList())
        }
    }
}
