package app.composer.image

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

// Runs the block under the store mutex, checking for cancellation before and after it
internal suspend fun runner(
    block: suspend () -> BlobState
): BlobState = coroutineScope {
    // Shares ImageLeaseStore.mutex with withLocked, so transitions and acquires never interleave.
    ImageLeaseStore.mutex.withLock {
        currentCoroutineContext().ensureActive()
        val outcome = block()
        // If cancelled here, this throws after the block's writes were already made.
        currentCoroutineContext().ensureActive()
        outcome
    }
}
