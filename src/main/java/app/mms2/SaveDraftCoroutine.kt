/*
 * Runs DraftPromoter.promoteClone while holding the shared MmsRowHelpers mutex.
 */
package app.mms2

import app.mms.draft.DraftPromoter
import kotlinx.coroutines.sync.withLock

suspend fun saveDraftCoroutine(
    store: MmsTextDraftRepository,
    source: RetryFailureEntry,
): MmsTextDraftPromotion {
    MmsRowHelpers.mutex.withLock {
        return DraftPromoter.promoteClone(store, source)
    }
}
