/*
 * Runs finalizeSentMessage for a draft and thread while holding the outgoing mutex, and returns
 * its error or null.
 */
package app.mms2

import kotlinx.coroutines.sync.withLock

private suspend fun MmsStore.textDraftWriteContinuation(
    draft: OutgoingMmsConfirmationFinalizationRequest,
    threadId: Long,
): DraftError? = outgoingMutex.withLock {
    finalizeSentMessage(draft, threadId)
}
