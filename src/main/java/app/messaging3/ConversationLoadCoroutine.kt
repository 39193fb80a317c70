package app.messaging3

import app.errors.messageResOf
import app.messaging3.ReleasedLeaseState
import app.messaging3.RetainedLeaseState
import app.status.BlockedStatus
import app.status.LimitedStatus
import app.status.PausedStatus
import com.lannerix.jennamessages.thread.ConversationActivity
import conversation.Provider
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Deferred as u_2
import kotlinx.coroutines.Job as C0_2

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
    snapshotThreadControls: u_2<*>,
    threadLoadJob: C0_2?,
    digestionJob: C0_2?,
) {
    // The finally block reads these three locals. The defaults mean a disabled composer and no
    // resume if loading throws or is cancelled.
    var isReady = false
    var isRetained = false
    var resumableProvider: Provider? = null

    try {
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

        when (threadSnapshotResult) {

            null -> {

                providerState.showToast(2131886283)
            }


            is ImageFailure -> {

                providerState.showToast(
                    threadSnapshotResult.messageId,
                )
            }


            is Attempt -> {

                val retainedLease =
                    threadSnapshotResult.result

                // Only a retained or released lease counts as ready. Any other lease state shows
                // an error toast instead.
                isReady =
                    retainedLease is RetainedLeaseState ||
                        retainedLease is ReleasedLeaseState

                isRetained =
                    providerState.retainsDraft(retainedLease)

                if (isReady) {

                    val restored =
                        providerState.restoreComposer(
                            selectionToken,
                            owner,
                            threadSnapshotResult.imageAttachment,
                        )

                    val attachmentOwner =
                        when (retainedLease) {
                            is RetainedLeaseState -> retainedLease.target
                            is ReleasedLeaseState -> retainedLease.target
                            else -> null
                        }

                    // When restoreComposer returns false and a target exists, hasDraftToSend is
                    // true only for non-empty input text where canSendTo is not false. A null
                    // answer from canSendTo still allows sending.
                    if (!restored && attachmentOwner != null) {

                        val attachmentCount =
                            providerState.binding.messageInput
                                .getText()
                                ?.toString()
                                .orEmpty()

                        val allowed =
                            providerState.canSendTo(
                                savedProvider,
                                attachmentOwner,
                            )

                        providerState.hasDraftToSend =
                            attachmentCount.isNotEmpty() &&
                                allowed != false
                    }
                } else {

                    providerState.showToast(
                        messageResOf(retainedLease) ?: 2131886361,
                    )
                }
            }


            is LeasedAttempt -> {

                when (val rendertaskFailure = threadSnapshotResult.result) {

                    is AttemptSuccess -> {

                        isReady = true

                        val lastStatus =
                            providerState.lastStatus

                        // onAttemptResult runs only when a last status exists and handleStatus
                        // accepts it.
                        if (
                            lastStatus != null &&
                            providerState.handleStatus(savedProvider, lastStatus)
                        ) {
                            providerState.onAttemptResult(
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

                        val handled =
                            if (recoverable) {
                                providerState.handleStatus(savedProvider, leaseState)
                            } else {
                                // A non-recoverable status is shown directly and counts as
                                // handled. The toast below still appears, but isRetained stays
                                // false.
                                providerState.showStatus(leaseState)
                                true
                            }

                        // For example, a PausedStatus that handleStatus rejects still keeps the
                        // composer retained while an active provider exists.
                        isRetained =
                            recoverable &&
                                (handled || providerState.pendingRequest != null)

                        if (recoverable && isRetained) {

                            resumableProvider =
                                providerState.pendingRequest
                        }

                        if (handled || providerState.pendingRequest != null) {

                            val cause =
                                rendertaskFailure.cause as? SendFailureCause

                            providerState.showToast(
                                cause?.result?.let { messageResOf(it) } ?: 2131886292,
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
        providerState.composerEnabled =
            isReady || isRetained

        if (isRetained) {

            providerState.composerUnlocked = true
        }

        // Cleared on every exit path, before any resume or reopen below.
        providerState.loadJob =
            null

        var teardownTask =
            resumableProvider

        // Resume only if the captured provider is still the active one and the session for its key
        // is READY or RECOVERING. Otherwise nothing is resumed.
        if (
            teardownTask != null &&
            teardownTask == providerState.pendingRequest
        ) {
            val key =
                ConversationActivity.providerKey(teardownTask)

            val session =
                providerState.sessionState

            if (
                session.key != key ||
                (
                    session.phase != ProviderPhase.READY &&
                        session.phase != ProviderPhase.RECOVERING
                    )
            ) {
                teardownTask = null
            }
        } else {

            teardownTask = null
        }

        if (teardownTask != null) {

            providerState.composerEnabled = true

            providerState.composerUnlocked = true

            providerState.setComposerEnabled(true)

            providerState.startLoad(
                teardownTask,
            )
        } else if (
            providerState.pendingConversation == savedProvider
        ) {

            // This conversation is still pending, so it is reopened with false and keeps the
            // composer state computed above.
            providerState.setComposerEnabled(
                providerState.composerEnabled
            )

            providerState.openConversation(
                savedProvider,
                false,
            )
        } else if (
            providerState.pendingConversation != null
        ) {

            // A different conversation became pending during the load. The composer is locked, the
            // draft flag is dropped and that conversation is opened with true.
            providerState.composerEnabled = false

            providerState.composerUnlocked = false

            providerState.hasDraftToSend = false

            providerState.setComposerEnabled(false)

            // Re-read into a local so that the null check and the call use the same value.
            val retried =
                providerState.pendingConversation

            if (retried != null) {

                providerState.openConversation(
                    retried,
                    true,
                )
            }
        } else {

            providerState.setComposerEnabled(
                providerState.composerEnabled
            )
        }
    }
}
