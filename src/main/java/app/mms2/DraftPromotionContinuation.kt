/*
 * Clears the draft at the given revision while holding the mutex, so no other holder of that lock
 * runs at the same time.
 */
package app.mms2

import kotlinx.coroutines.sync.withLock

internal suspend fun MmsTextDraftRepository.clearDraftUnderLock(
    target: PreparedMmsTextDraftTarget,
    revision: TextDraftRevision,
) {
    mutex.withLock {
        clearMmsTextDraft(target, revision, null)
    }
}
