/*
 * Serialises and dispatches the processing of one incoming MMS operation by token. withTokenLock
 * hashes the token onto one of a fixed set of shared mutexes and holds it while processIncoming
 * loads the operation, pauses it if access control is not ready, and otherwise routes it by state
 * to that state's step. applyTransition and applyTransitionResult turn store mutation results into
 * transition results or OperationState, and resolveFailure turns an Unavailable failure into a
 * pause.
 */
package app.mms

import app.access.AccessReady
import app.access.AccessUnknown
import app.mms.IncomingMmsOperationState.*
import app.mms2.FailureResult
import app.mms2.Unavailable
import kotlinx.coroutines.sync.Mutex

// Tokens are spread over a fixed set of locks; tokens that land on the same lock run one at a time.
private val locks = Array(LOCK_STRIPES) { Mutex() }

internal fun OperationContext.accessState(): AccessNotReady? {
    val access = accessControl.state()
    return if (access == AccessReady) null else AccessNotReady(access)
}

internal suspend fun OperationContext.withTokenLock(token: String): OperationState {
    // Masking with Int.MAX_VALUE clears the sign bit, so a negative hashCode still gives an index
    // from 0 to 63; a hash of -5 becomes 2147483643, which mod 64 is 59.
    val lockIndex = (token.hashCode() and Int.MAX_VALUE) % locks.size
    val lock = locks[lockIndex]
    lock.lock()
    return try {
        processIncoming(token)
    } finally {
        lock.unlock()
    }
}

internal suspend fun OperationContext.processIncoming(token: String): OperationState {
    // A missing record or a load failure caught by runGuarded ends processing with OperationFailed
    // carrying no operation.
    val loaded = runGuarded(StoreAction.LOAD, ::FailedAlt) {
        operationStore.loadOperation(token)
    }
    val operation = when (loaded) {
        is Found -> loaded.operation
        RecordMissing -> return OperationFailed(null, MailboxState("Incoming MMS operation is missing"))
        is FailedAlt -> return OperationFailed(null, Journal(loaded.reason))
    }
    // Access is checked only after loading, so the pause can carry the loaded operation.
    val gate = accessState()
    if (gate != null) {
        return PausedForAccess(operation, gate.state)
    }
    // No else branch here, so a new enum state will not compile until handled; the inner else
    // branches cannot be reached, since each outer branch already limits the states.
    return when (operation.state) {
        INSTALLED,
        DOWNLOAD_CALLBACK_PENDING,
        DOWNLOAD_PLATFORM_COMPLETED,
        DOWNLOAD_PLATFORM_FAILED,
        DOWNLOADED,
        AWAITING_PREDECESSOR,
        -> when (operation.state) {
            INSTALLED -> submitRequest(operation)
            DOWNLOAD_CALLBACK_PENDING -> downloadMessage(operation)
            DOWNLOAD_PLATFORM_COMPLETED, DOWNLOAD_PLATFORM_FAILED ->
                handleDownloadCallback(operation)
            DOWNLOADED -> processRetrieveConf(operation)
            AWAITING_PREDECESSOR -> processPendingOperation(operation)
            else -> OperationFailed(operation, MailboxState("Operation is not in a download state"))
        }
        RESPONDING -> sendPendingResponses(operation)
        PROTOCOL_RESPONSE_PENDING,
        NOTIFY_RESPONDING,
        ACKNOWLEDGEMENT_CALLBACK_PENDING,
        ACKNOWLEDGEMENT_PLATFORM_COMPLETED,
        NOTIFY_RESPONSE_PENDING,
        -> when (operation.state) {
            PROTOCOL_RESPONSE_PENDING, NOTIFY_RESPONSE_PENDING ->
                sendProtocolResponse(operation)
            NOTIFY_RESPONDING -> retryProtocolResponse(operation)
            ACKNOWLEDGEMENT_CALLBACK_PENDING, ACKNOWLEDGEMENT_PLATFORM_COMPLETED ->
                handleProtocolCallback(operation)
            else -> OperationFailed(operation, MailboxState("Operation is not in a protocol-response state"))
        }
        COMPLETED -> completeOperation(operation, null)
    }
}

/**
 * Runs the mutation through runGuarded; Updated and AlreadyApplied keep the store's operation,
 * while Vanished, a rejection or a journal failure become TransitionFailed carrying the caller's
 * operation.
 */
internal suspend fun OperationContext.applyTransition(
    operation: IncomingMmsOperation,
    mutation: RevisionBoundOutcome,
): OperationResult = when (
    val result = runGuarded(
        StoreAction.MUTATE,
        JournalMutationFailure::failed,
    ) {
        operationStore.mutate(operation.token, mutation)
    }
) {
    is Updated -> TransitionUpdated(result.operation)
    is AlreadyApplied -> TransitionAlreadyApplied(result.operation)
    Vanished ->
        TransitionFailed(
            OperationFailed(
                operation,
                MailboxState("Incoming MMS operation disappeared during transition"),
            ),
        )

    is RejectedWithFailure ->
        TransitionFailed(
            OperationFailed(
                operation,
                JournalMutationRejected(result.reason),
            ),
        )

    is JournalFailed -> TransitionFailed(OperationFailed(operation, Journal(result.reason)))
}

/**
 * Both success cases progress with the store's operation, so callers cannot tell a fresh update
 * from one already applied.
 */
internal suspend fun OperationContext.applyTransitionResult(
    operation: IncomingMmsOperation,
    mutation: RevisionBoundOutcome,
): OperationState = when (val result = applyTransition(operation, mutation)) {
    is TransitionUpdated -> Progressed(result.operation, null)
    is TransitionAlreadyApplied -> Progressed(result.operation, null)
    is TransitionFailed -> result.result
}

/**
 * Only Unavailable becomes a pause; if access reads as ready at that moment, AccessUnknown is
 * recorded instead, and other failures give null for the caller to handle.
 */
internal fun OperationContext.resolveFailure(
    operation: IncomingMmsOperation,
    failure: FailureResult,
): PausedForAccess? = when (failure) {
    Unavailable ->
        PausedForAccess(
            operation,
            accessControl.state().takeIf { it != AccessReady } ?: AccessUnknown,
        )

    else -> null
}

/**
 * Changing this count changes which tokens share a lock.
 */
private const val LOCK_STRIPES = 64
