/*
 * Publishes a prepared draft through MmsDecoder while holding the shared MmsRowHelpers mutex.
 */
package app.mms2

import app.mms5.MmsDecoder
import kotlinx.coroutines.sync.withLock

suspend fun promoteDraftCoroutine(
    store: MmsTextDraftRepository,
    draft: PreparedMmsTextDraft,
    source: ReconcileInput,
): MmsDraftMessage {
    MmsRowHelpers.mutex.withLock {
        // The cast throws if the revision is not a TextDraftRevision; the lock is still released.
        return MmsDecoder.publishDraft(store, draft, source.revision as TextDraftRevision)
    }
}
