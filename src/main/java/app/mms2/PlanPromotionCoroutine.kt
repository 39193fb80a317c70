/*
 * Builds a promotion plan while holding the MmsRowHelpers mutex, which the save and promote
 * coroutines here also take, so these calls run one at a time.
 */
package app.mms2

import app.common.Coroutines
import kotlinx.coroutines.sync.withLock

suspend fun planPromotionCoroutine(
    repo: MmsTextDraftRepository,
    draft: PreparedMmsTextDraft?,
    target: PreparedMmsTextDraftTarget,
    state: DraftState,
    transactionId: JennaMmsTransactionId,
): DraftPromotionResult {
    MmsRowHelpers.mutex.withLock {
        // Without a prepared draft, the plan is built from the target alone.
        if (draft == null) {
            val (recheckedTarget, plan) = Coroutines.planForTarget(repo, target, state, transactionId)
            // Returning inside withLock still releases the mutex.
            return DraftPromotionResult(recheckedTarget, plan)
        }
        val (recheckedTarget, plan) = Coroutines.planForDraft(repo, draft, state, transactionId)
        return DraftPromotionResult(recheckedTarget, plan)
    }
}
