package app.composer.image

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

// Runs the block under the store mutex, checking for cancellation before and after it
internal suspend fun withLocked(
    block: suspend () -> LeaseWriteOutcome
): LeaseWriteOutcome = coroutineScope {
    // Shares ImageLeaseStore.mutex with runner, so acquires and transitions never interleave.
    ImageLeaseStore.mutex.withLock {
        currentCoroutineContext().ensureActive()
        val outcome = block()
        // If cancelled here, this throws after the block has already persisted.
        currentCoroutineContext().ensureActive()
        outcome
    }
}
