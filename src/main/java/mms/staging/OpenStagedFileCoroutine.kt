/*
 * Opens a staged entry for reading. It checks that storage still matches the entry, then maps the
 * entry's staged state to an outcome: a draft state has its file read, and the other states become
 * OpenOutcome.Failed values. Any exception except cancellation becomes a READ StorageFailure.
 */
package mms.staging

import app.messaging2.MessageHandler
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MessageHandler.openStagedFile(
    staged: StagedMmsPdu,
): OpenOutcome {
    coroutineContext.ensureActive()
    if (!storage.matches(staged)) {
        return OpenOutcome.Failed(Released)
    }
    try {
        return when (val result = storage.stagedState(staged)) {
            is DraftComposerState -> {
                val draft = result
                try {
                    readStagedMmsFile(
                        file = draft.file,
                        route = draft.route,
                    )
                } finally {
                    // The route is aborted whether the read succeeds or throws.
                    storage.abort(draft.route)
                }
            }

            Busy -> OpenOutcome.Failed(RetryFailureEntry)
            LeaseOwner -> OpenOutcome.Failed(LeaseUnavailable)
            // One byte past the 8 MiB staging limit.
            Oversized -> OpenOutcome.Failed(
                OversizedPdu(8_388_609L),
            )
        }
    } catch (expected: CancellationException) {
        // Caught before Exception, so cancellation propagates instead of becoming a
        // StorageFailure.
        throw expected
    } catch (expected: Exception) {
        return OpenOutcome.Failed(
            StorageFailure(
                operation = CleanupOperation.READ,
                cause = expected,
            ),
        )
    }
}
