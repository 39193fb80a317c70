/*
 * Drives one send through the activity and turns its result into user messages and composer state.
 * The try block fills three locals, isReady, isRetained and resumableProvider. The finally block
 * reads them to set isLoading and draftSendBlocked and to clear sendJob. It then picks one
 * follow-up: startLoad for a still-valid pending request, startSend for the saved conversation,
 * startSend with true for a different current draft, or only a refresh update. Because that choice
 * sits in finally, it runs on a normal return, on a thrown exception and on cancellation alike.
 */
package app.messaging3

import app.errors.messageResOf
import app.draft.ExistingResult
import app.status.BlockedStatus
import app.status.LimitedStatus
import app.status.PausedStatus
import com.lannerix.jennamessages.R
import com.lannerix.jennamessages.thread.ConversationActivity
import conversation.ImageGateState
import conversation.Provider
import mmsdispatch.DispatchedOutcome
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job

/**
 * Runs the group MMS send (sendMms) in NonCancellable and reports the outcome. The finally block then sets the
 * composer flags and either resumes a provider, reopens this conversation or opens a newer pending
 * one.
 */
internal suspend fun conversationLoadCoroutine(
    pendingLoadId: Int,
    owner: Long,
    providerState: ConversationActivity,
    savedProvider: ConversationRef,
    currentThreadSnapshot: Staged?,
    selectionToken: String,
    snapshotThreadControls: Deferred<*>,
    threadLoadJob: Job?,
    digestionJob: Job?,
) {
    // The finally block reads these three locals. The defaults mean a composer that is not held
    // and no resume if loading throws or is cancelled.
    var isReady = false
    var isRetained = false
    var resumableProvider: Provider? = null

    try {
        // NonCancellable lets sendMms run to its end even when this coroutine is cancelled. The
        // cast to AttemptState? throws ClassCastException for any other non-null value, and the
        // finally block then sees the default locals.
        val threadSnapshotResult: AttemptState? = withContext(NonCancellable) {
            providerState.sendMms(
                pendingLoadId,
                owner,
                savedProvider,
                currentThreadSnapshot,
                selectionToken,
                snapshotThreadControls,
                threadLoadJob,
                digestionJob,
            ) as AttemptState?
        }

        // Any subtype outside the four branches throws NoWhenBranchMatchedException, which still
        // passes through the finally block.
        when (threadSnapshotResult) {

            null -> {

                // With no result, isReady and isRetained stay false, so the finally block sets
                // isLoading false.
                providerState.showMessage(R.string.status_reopen_conversation_composer)
            }


            is ImageFailure -> {

                providerState.showMessage(
                    threadSnapshotResult.messageId,
                )
            }


            is Attempt -> {

                val retainedLease =
                    threadSnapshotResult.result

                // isReady and isRetained are set independently. A lease that is neither
                // ExistingResult nor DispatchedOutcome but matches the current thread still leaves
                // isLoading true and makes the finally block set draftSendBlocked.
                isReady =
                    retainedLease is ExistingResult ||
                        retainedLease is DispatchedOutcome

                isRetained =
                    providerState.matchesCurrentThread(retainedLease)

                if (isReady) {

                    val restored =
                        providerState.clearDraftIfMatches(
                            selectionToken,
                            owner,
                            threadSnapshotResult.imageAttachment,
                        )

                    val attachmentOwner =
                        when (retainedLease) {
                            is ExistingResult -> retainedLease.operation
                            is DispatchedOutcome -> retainedLease.operation
                            else -> null
                        }

                    // When clearDraftIfMatches returns false and an operation exists, attaching is
                    // blocked only for non-empty input text where draftMatchesDispatch is not
                    // false. A null answer from draftMatchesDispatch still blocks.
                    if (!restored && attachmentOwner != null) {

                        // Holds the input text itself, with a null text turned into an empty
                        // string; only its emptiness is used below.
                        val attachmentCount =
                            providerState.binding.messageInput
                                .getText()
                                ?.toString()
                                .orEmpty()

                        val allowed =
                            providerState.draftMatchesDispatch(
                                savedProvider,
                                attachmentOwner,
                            )

                        providerState.draftAttachBlocked =
                            attachmentCount.isNotEmpty() &&
                                allowed != false
                    }
                } else {

                    // When the lease is not ready, the message comes from messageResOf for this
                    // lease, falling back to the released-MMS text when that returns null.
                    providerState.showMessage(
                        messageResOf(retainedLease) ?: R.string.send_error_direct_mms_released,
                    )
                }
            }


            is LeasedAttempt -> {

                when (val rendertaskFailure = threadSnapshotResult.result) {

                    is AttemptSuccess -> {

                        // Success leaves isRetained false, so the finally block sets isLoading
                        // true without setting draftSendBlocked.
                        isReady = true

                        // The image went with the message: the composer lets it go and empties.
                        providerState.releaseSentImage(selectionToken, owner)

                        val lastStatus =
                            providerState.lastStatus

                        // onSendResult runs only when a last status exists and handleStatus
                        // accepts it.
                        if (
                            lastStatus != null &&
                            providerState.handleStatus(savedProvider, lastStatus)
                        ) {
                            providerState.onSendResult(
                                savedProvider,
                                rendertaskFailure,
                                null,
                            )
                        }
                    }


                    is AttemptFailure -> {

                        val leaseState =
                            rendertaskFailure.status

                        // Only these statuses can be recovered by resuming the active provider.
                        val recoverable =
                            leaseState is BlockedStatus ||
                                leaseState is LimitedStatus ||
                                leaseState is PausedStatus

                        // For a recoverable status, handled is the answer from handleStatus. Any
                        // other status is shown with showStatus and counts as handled.
                        val handled =
                            if (recoverable) {
                                providerState.handleStatus(savedProvider, leaseState)
                            } else {
                                providerState.showStatus(leaseState)
                                true
                            }

                        // Worked cases: PausedStatus with handleStatus false and no pending
                        // request gives false, and the same status with a pending request gives
                        // true. A non-recoverable status always gives false.
                        isRetained =
                            recoverable &&
                                (handled || providerState.pendingRequest != null)

                        if (recoverable && isRetained) {

                            // pendingRequest may itself be null here, and the finally block then
                            // starts no load.
                            resumableProvider =
                                providerState.pendingRequest
                        }

                        // The message is skipped only when a recoverable status was not handled
                        // and no request is pending. A cause that is not a SendFailureCause, has a
                        // null result, or whose result maps to null falls back to the not-released
                        // text.
                        if (handled || providerState.pendingRequest != null) {

                            val cause =
                                rendertaskFailure.cause as? SendFailureCause

                            providerState.showMessage(
                                cause?.result?.let { messageResOf(it) } ?: R.string.status_outgoing_image_not_released,
                            )
                        }
                    }


                    else -> throw NoWhenBranchMatchedException()
                }
            }


            else -> throw NoWhenBranchMatchedException()
        }
    } finally {
        // Restore the composer state whatever the load outcome.
        providerState.isLoading =
            isReady || isRetained

        // draftSendBlocked is only set to true in this block, except in the branch for a different
        // current conversation, which clears it.
        if (isRetained) {

            providerState.draftSendBlocked = true
        }

        providerState.sendJob =
            null

        var teardownTask =
            resumableProvider

        // The resume candidate survives only if it is still the pending request, its image key
        // equals the capability checker's current key, and the checker's active state is READY or
        // RECOVERING. Example: a matching key with active in any other state drops it.
        if (
            teardownTask != null &&
            teardownTask == providerState.pendingRequest
        ) {
            val key =
                providerState.imageKeyOf(teardownTask)

            val session =
                providerState.capabilityChecker

            if (
                session.current != key ||
                (
                    session.active != ImageGateState.READY &&
                        session.active != ImageGateState.RECOVERING
                    )
            ) {
                teardownTask = null
            }
        } else {

            teardownTask = null
        }

        // On the resume path, loading, send blocking and refreshing are forced on before startLoad
        // is given the provider.
        if (teardownTask != null) {

            providerState.isLoading = true

            providerState.draftSendBlocked = true

            providerState.setRefreshing(true)

            providerState.startLoad(
                teardownTask,
            )
        } else if (
            providerState.currentDraftKey == savedProvider
        ) {

            // The same conversation is still current, so refreshing mirrors the isLoading value
            // set above, then startSend reopens it with false.
            providerState.setRefreshing(
                providerState.isLoading
            )

            providerState.startSend(
                savedProvider,
                false,
            )
        } else if (
            providerState.currentDraftKey != null
        ) {

            // A different conversation became current during the load. The composer's loading and
            // send and attach blocks are dropped and that conversation is opened with true.
            providerState.isLoading = false

            providerState.draftSendBlocked = false

            providerState.draftAttachBlocked = false

            providerState.setRefreshing(false)

            val retried =
                providerState.currentDraftKey

            if (retried != null) {

                providerState.startSend(
                    retried,
                    true,
                )
            }
        } else {

            // No draft is current, so nothing is reopened and refreshing just mirrors isLoading.
            providerState.setRefreshing(
                providerState.isLoading
            )
        }
    }
}
