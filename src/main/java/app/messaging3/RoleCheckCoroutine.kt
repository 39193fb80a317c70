/*
 * Decides whether the activity may proceed once its pending role and search jobs are stopped. With
 * no target it returns true. Otherwise it takes the given ticket, or claims one for role loss, and
 * hands it to resolveRoleLoss.
 */
package app.messaging3

import com.lannerix.jennamessages.thread.ConversationActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import lease.LeaseSession

suspend fun ConversationActivity.roleCheck(
    roleResult: Job?,
    availableRole: Job?,
    detachedSearch: Job?,
    session: LeaseSession?,
    accepted: LeaseTicket?,
    target: ComposerTarget?
): Boolean {
    // cancelAndJoin waits for each job to end, so none of them is still running when the lease is
    // checked.
    roleResult?.cancelAndJoin()
    availableRole?.cancelAndJoin()
    detachedSearch?.cancelAndJoin()
    if (target == null) return true
    // The gate's live session is used first; the passed session is used only when the gate has
    // none.
    val current = imageLeaseGate.currentSession() ?: session
    // Without a ticket, claim one for role loss if the session still points at this target.
    val ticket = accepted
        ?: if (current != null && current.target == target) {
            when (val claim = imageLeaseGate.claim(ClaimReason.ROLE_LOSS, current)) {
                is Claimed -> claim.ticket
                NotClaimed -> null
            }
        } else {
            null
        }
    // With no ticket, the claim was refused or the session belongs to another target, so the check
    // fails.
    if (ticket == null) return false
    return resolveRoleLoss(ticket, target)
}
