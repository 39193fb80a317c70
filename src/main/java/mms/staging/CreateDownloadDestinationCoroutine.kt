/*
 * Allocates a storage token and wraps it, with a staging URI built for the download-destination
 * kind, in a StagedMmsPdu returned as OpenOutcome.Success. A PduSizeException becomes
 * SizeRejection, any other exception becomes StorageFailure, and cancellation deletes an already
 * built entry before being rethrown.
 */
package mms.staging

import app.messaging2.MessageHandler
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MessageHandler.createDownloadDestination(): OpenOutcome {
    coroutineContext.ensureActive()
    var staged: StagedMmsPdu? = null
    try {
        val token = storage.allocateToken()
        staged = StagedMmsPdu(
            token = token,
            kind = StagingKind.DOWNLOAD_DESTINATION,
            uri = WapPushCodec.buildStagingUri(
                applicationContext,
                kind = StagingKind.DOWNLOAD_DESTINATION,
                token = token,
            ),
        )
        // Checked after the entry exists, so a cancellation that arrived meanwhile deletes it
        // instead of returning it.
        coroutineContext.ensureActive()
        return OpenOutcome.Success(staged)
    } catch (expected: CancellationException) {
        staged?.let { created ->
            try {
                storage.deleteStaged(created)
            } catch (cleanup: Exception) {
                // A cleanup failure is attached to the cancellation rather than replacing it.
                expected.addSuppressed(cleanup)
            }
        }
        throw expected
    } catch (expected: PduSizeException) {
        return OpenOutcome.Failed(
            SizeRejection(
                actualBytes = expected.actual,
                limitBytes = expected.limit,
            ),
        )
    } catch (expected: Exception) {
        return OpenOutcome.Failed(
            StorageFailure(
                operation = CleanupOperation.CREATE_DOWNLOAD_DESTINATION,
                cause = expected,
            ),
        )
    }
}
