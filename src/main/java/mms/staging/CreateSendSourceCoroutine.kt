/*
 * Checks a send PDU's size, then writes it to storage while letting storage poll the caller's
 * cancellation, and returns the staged entry with a send-source URI as OpenOutcome.Success.
 * Failures come back as OpenOutcome.Failed, and cancellation deletes any built entry before being
 * rethrown.
 */
package mms.staging

import app.messaging2.MessageHandler
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MessageHandler.createSendSource(pduBytes: ByteArray): OpenOutcome {
    coroutineContext.ensureActive()
    // An empty array is rejected before storage is touched.
    if (pduBytes.isEmpty()) {
        return OpenOutcome.Failed(EmptyPdu)
    }
    // 8 MiB staging limit.
    if (pduBytes.size > 8_388_608L) {
        // Reached only above 8 MiB: exactly 8,388,608 bytes is staged, while 8,388,609 returns
        // OversizedPdu(8388609).
        return OpenOutcome.Failed(
            OversizedPdu(pduBytes.size.toLong()),
        )
    }
    var staged: StagedMmsPdu? = null
    try {
        // Captured here so the callback given to stageSendPdu can check this coroutine's
        // cancellation while the write runs.
        val callerContext = coroutineContext
        val token = storage.stageSendPdu(pduBytes) { callerContext.ensureActive() }
        staged = StagedMmsPdu(
            token = token,
            kind = StagingKind.SEND_SOURCE,
            uri = WapPushCodec.buildStagingUri(
                applicationContext,
                kind = StagingKind.SEND_SOURCE,
                token = token,
            ),
        )
        coroutineContext.ensureActive()
        return OpenOutcome.Success(staged)
    } catch (expected: CancellationException) {
        staged?.let { created ->
            try {
                storage.deleteStaged(created)
            } catch (cleanup: Exception) {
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
                operation = CleanupOperation.CREATE_SEND_SOURCE,
                cause = expected,
            ),
        )
    }
}
