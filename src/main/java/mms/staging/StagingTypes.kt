package mms.staging

import java.io.File
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/** How a staged download's write ended. */
enum class TransferStatus {
    COMPLETE,
    FAILED,
    CANCELLED,
    TOO_LARGE,
}

/** What a staged PDU is now: committed and leased to the caller, leased elsewhere, too large or gone. */
internal sealed interface StagedPduState

/** The committed file, now leased to the caller. */
internal data class DraftComposerState(val route: MmsStagingRoute, val file: File) : StagedPduState

/** Someone holds the route, or its download is still being written. */
internal data object LeaseOwner : StagedPduState

internal data object TooLarge : StagedPduState

internal data object Unavailable : StagedPduState

/** The staging store is full: what was asked for and what is left. */
class QuotaExceededException(val requestedBytes: Long, val availableBytes: Long) :
    IOException("MMS staging quota exceeded: requested $requestedBytes, available $availableBytes")

/** Cleaning a staged route failed: the file failure, the grant-release failure, or both. */
class StagingCleanupException(val fileFailure: Exception?, val grantFailure: Exception?) :
    IOException("Could not clean staged MMS data", fileFailure ?: grantFailure) {
    init {
        if (fileFailure != null && grantFailure != null) addSuppressed(grantFailure)
    }
}

/** Chosen by [kind]. Kind 1: a checkpoint that throws once [context]'s job is cancelled. */
internal class SimSubscription(val kind: Int, val context: CoroutineContext) : () -> Unit {
    override fun invoke() {
        context.ensureActive()
    }
}
