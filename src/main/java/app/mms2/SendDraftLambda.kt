/*
 * Invokes owner.persistRetrievedNotification(request) while holding the shared
 * MmsProviderStore.sendDraftMutex.
 */
package app.mms2

import kotlinx.coroutines.sync.withLock

class SendDraftLambda(
    private val owner: MmsProviderStore,
    private val request: RetrievedMmsRequest,
) {
    /**
     * The mutex is reached through the class, so every instance queues on the same lock.
     */
    suspend operator fun invoke(): DirectSendResult = MmsProviderStore.sendDraftMutex.withLock {
        owner.persistRetrievedNotification(request)
    }
}
