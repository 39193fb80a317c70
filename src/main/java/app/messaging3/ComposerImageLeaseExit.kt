/*
 * Closes the conversation screen through a leased composer image. It first stops three jobs and
 * derives a ready lease state from the thread id and target. It then looks up the ticket's lease
 * in the store and checks that the store's owner and binding match the ready state. Finally it
 * asks the lease gate what to do: adopt the image, commit only the blob, keep the authority, or
 * give up. Most failure paths release the ticket and show a status. A few return silently, such as
 * an unknown or detached ticket or a refused release.
 */
package app.messaging3

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.Job
import app.composer.image.LeaseNotFound as AbsentOutcome
import app.composer.image.BlobCommitted
import app.composer.image.PrivateBlobCorrupt as BlobCorruptState
import app.composer.image.PrivateBlobMissing as BlobMissingState
import app.composer.image.LeaseResolved
import app.composer.image.StoreAccessor
import conversation.ProcessOutcome
import leasekey.buildLeaseKey
import recipients.validateRecipients
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity

internal class ComposerImageLeaseExit(
    private val activity: ConversationActivity,
    private val leaseTicket: LeaseTicket,
    private val target: ConversationRef,
    private val threadKey: String,
    private val job1: Job?,
    private val job2: Job?,
    private val job3: Job?,
) {
    suspend fun run() {
        // The jobs are cancelled and joined one after another, so all three have completed before
        // any conversation state is read.
        job1?.let { it.cancelAndJoin() }
        job2?.let { it.cancelAndJoin() }
        job3?.let { it.cancelAndJoin() }
        val threadId = activity.conversation?.threadId
        // A null thread id or a recipient check that is not a ReadyLeaseState both leave ready as
        // null.
        val ready = threadId?.let { buildLeaseKey(it, target) }
            ?.let { validateRecipients(it) as? ReadyLeaseState }
            ?.value
        // Without a ready state, the exit shows cannot-send and releases the ticket before
        // returning.
        if (ready == null) {
            activity.showStatus(R.string.error_cannot_send)
            activity.releaseLease(leaseTicket)
            return
        }
        // An unknown ticket ends the exit without a status or a release.
        val selected = activity.imageLeaseGate.findLease(leaseTicket) ?: return
        // A Lease selection is looked up by its own owner key and token, and any other selection
        // falls back to the ready state's owner key.
        val result = when (selected) {
            is Lease ->
                activity.composerImageLeaseStore.lookupLeaseFor(selected.ownerKey, selected.token)
            else ->
                activity.composerImageLeaseStore.lookupLease(ready.ownerKey)
        }
        // A ticket that is no longer attached after the lookup ends the exit here, with no release
        // and no status.
        if (!activity.imageLeaseGate.isAttached(leaseTicket)) return
        // Only a LeaseResolved counts as a lease source. This flag feeds toLeaseSource and picks the
        // error message at the end.
        val isLease = result is LeaseResolved
        // Missing or corrupt blob states still yield an accessor and go on to the ownership check,
        // but isLease stays false for them.
        val storeAccessor: StoreAccessor = when (result) {
            is LeaseResolved -> result.value as StoreAccessor
            is BlobMissingState -> result.state
            is BlobCorruptState -> result.state
            AbsentOutcome -> {
                // The stored image is gone: only a released lease lets the screen close.
                if (activity.imageLeaseGate.enter(
                        leaseTicket,
                        LeaseStatus.MISSING,
                        activity.createSendRequest(target, threadKey),
                        activity.currentDraftKey as? GroupMms,
                    ) is LeaseMissing &&
                    activity.imageLeaseGate.release(
                        leaseTicket,
                        ProcessOutcome.LEASE_MISSING,
                        activity.currentDraftKey as? GroupMms,
                    ) is Released
                ) {
                    // This branch runs only when the gate enters as LeaseMissing and the release
                    // then returns Released. If either call answers otherwise, the else branch
                    // releases the ticket and shows a storage error.
                    activity.tryClearState()
                    activity.finishRequested = true
                    activity.finish()
                } else {
                    activity.releaseLease(leaseTicket)
                    activity.showStatus(R.string.error_storage)
                }
                return
            }
            else -> {
                // Any other lookup result is treated as a storage failure.
                activity.releaseLease(leaseTicket)
                activity.showStatus(R.string.error_storage)
                return
            }
        }
        // The store must belong to the same owner and binding as the ready state and match the
        // draft's lease key. Any mismatch releases the ticket.
        if (storeAccessor.store.ownerKey != ready.ownerKey ||
            storeAccessor.store.targetBinding != ready.binding ||
            !activity.imageLeaseGate.matchesDraft(leaseTicket, activity.toLeaseKey(target, storeAccessor))
        ) {
            activity.releaseLease(leaseTicket)
            activity.showStatus(R.string.error_storage)
            return
        }
        // The composer is pointed at this accessor's state, token and target before the gate's
        // decision is known.
        activity.setComposerTargetState(storeAccessor)
        activity.composerImageToken = storeAccessor.store.token
        activity.pendingImageTarget = target
        when (val decision = activity.imageLeaseGate.enter(
            leaseTicket,
            activity.toLeaseSource(storeAccessor, isLease),
            activity.createSendRequest(target, threadKey),
            activity.currentDraftKey as? GroupMms,
        )) {
            is NeedsAdoption -> {
                // The !! cannot throw here, because ready is non-null only when threadId was
                // non-null.
                val adopted = activity.groupMmsComposerImageLeaseCoordinator.adoptImage(
                    decision.authority.target,
                    buildLeaseKey(threadId!!, decision.authority.target),
                    decision.authority.token,
                    decision.body,
                )
                when (adopted) {
                    is AdoptedImageResult -> {
                        // A ticket detached during adoption stops the exit before the adopted
                        // state is applied.
                        if (!activity.imageLeaseGate.isAttached(leaseTicket)) return
                        activity.setComposerTargetState(adopted.state)
                        activity.activeLoadRequest = adopted.image
                        // The screen closes only when the release returns Released. Otherwise it
                        // stays open with no status.
                        if (activity.imageLeaseGate.release(
                                leaseTicket,
                                ProcessOutcome.LEASE_RETAINED,
                                activity.currentDraftKey as? GroupMms,
                            ) is Released
                        ) {
                            activity.finishRequested = true
                            activity.finish()
                        }
                    }
                    else -> {
                        // A failed adoption releases the ticket and reports a draft failure.
                        activity.releaseLease(leaseTicket)
                        activity.showStatus(R.string.error_draft_failed)
                    }
                }
            }
            is NeedsBlobOnlyRelease -> {
                // commitOutgoing is given the ticket, so neither outcome calls
                // releaseLease here.
                if (activity.commitOutgoing(storeAccessor, leaseTicket)) {
                    activity.tryClearState()
                    activity.activeLoadRequest = null
                    activity.finishRequested = true
                    activity.finish()
                } else {
                    activity.showStatus(R.string.error_storage)
                }
            }
            is PreserveAuthority -> {
                // PreserveAuthority changes no composer state and closes only on a Released
                // answer.
                if (activity.imageLeaseGate.release(
                        leaseTicket,
                        ProcessOutcome.LEASE_RETAINED,
                        activity.currentDraftKey as? GroupMms,
                    ) is Released
                ) {
                    activity.finishRequested = true
                    activity.finish()
                }
            }
            else -> {
                activity.releaseLease(leaseTicket)
                activity.showStatus(
                    if (storeAccessor is BlobCommitted && !isLease) {
                        R.string.error_unsupported_media
                    } else {
                        R.string.exit_pending_discard
                    }
                )
            }
        }
    }
}
