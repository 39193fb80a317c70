/*
 * Looks up the newest draft while holding the shared MmsRowHelpers mutex, after first calling
 * resolveProviderThread on the same store and request. The lookup result decides the outcome: an
 * empty result gives null, an owned result gives its draft, and a conflict's failure is passed to
 * throwReason.
 */
package app.mms2

import kotlinx.coroutines.sync.withLock

public class SuspendTransaction(
    storeArg: MmsTextDraftRepository,
    requestArg: PreparedMmsTextDraftTarget,
) {
    private val store = storeArg
    private val request = requestArg

    public suspend fun execute(): MmsDraftMessage? {
        MmsRowHelpers.mutex.withLock {
            resolveProviderThread(store, request)
            return when (val lookup = queryNewestDraft(store, request.expectedThreadId, request.recipients)) {
                NewestDraftEmpty -> null
                is NewestDraftOwned -> lookup.draft
                is NewestDraftConflict -> throwReason(lookup.failure)
            }
        }
    }
}
