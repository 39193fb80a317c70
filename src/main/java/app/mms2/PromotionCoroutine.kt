/*
 * Resumes a text-draft promotion while holding the mutex in MmsRowHelpers, which
 * SuspendTransaction also takes. The snapshot's revisionValue is cast to TextDraftRevision, and
 * the cast throws ClassCastException for any other type.
 */
package app.mms2

import app.contacts.cache.ContactCacheSnapshot
import kotlinx.coroutines.sync.withLock

public class PromotionCoroutine(
    storeArg: MmsTextDraftRepository,
    requestArg: PreparedMmsTextDraftTarget,
    proofArg: ContactCacheSnapshot,
) {
    private val store = storeArg
    private val request = requestArg
    private val proof = proofArg

    public suspend fun execute(): DraftPromotionPlan {
        MmsRowHelpers.mutex.withLock {
            return resumePromotion(
                store,
                request,
                proof.revisionValue as TextDraftRevision,
                proof.timestampMillis,
            )
        }
    }
}
