/*
 * Promotes the evidence to a plan while holding the mutex, and returns whatever promoteToPlan
 * returns.
 */
package app.mms2

import kotlinx.coroutines.sync.withLock

internal suspend fun MmsTextDraftRepository.promoteToPlanUnderLock(
    evidence: MmsTextDraftPromotionEvidence,
) =
    mutex.withLock {
        promoteToPlan(evidence)
    }
