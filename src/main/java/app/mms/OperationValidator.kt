/*
 * Checks one MmsOperation record for internal consistency. validateOperation walks an ordered
 * chain of rules and returns an InvalidIncomingMmsRecord naming a field label and a message for
 * the first rule that fails, or null when every rule passes. validateAttempt applies the same
 * bounds to both the content location and the optional response locator. The three state sets tie
 * deliveryStatus, retrievedMessageId and responseLocator to the operation's state. Because the
 * when branches run top-down, an earlier rule masks any later violation.
 */
package app.mms

internal object OperationValidator {
    /**
     * States in which retrievedMessageId must be positive unless delivery is NOTIFY_DEFERRED.
     */
    val retrievedStates = setOf(IncomingMmsState.PROTOCOL_RESPONSE_PENDING, IncomingMmsState.PROTOCOL_RESPONSE_PREPARED, IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHING, IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED, IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE, IncomingMmsState.COMPLETE)
    /**
     * States that need a responseLocator, unless delivery is NO_RESPONSE_REQUIRED.
     */
    val responseRequiredStates = setOf(IncomingMmsState.PROTOCOL_RESPONSE_PREPARED, IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHING, IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED)
    /**
     * Has the same members as retrievedStates; deliveryStatus must be non-null exactly in these
     * states.
     */
    val responsePolicyStates = setOf(IncomingMmsState.PROTOCOL_RESPONSE_PENDING, IncomingMmsState.PROTOCOL_RESPONSE_PREPARED, IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHING, IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED, IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE, IncomingMmsState.COMPLETE)

    /**
     * Reports only the earliest failing rule, so a record with several faults shows one at a time;
     * null means the record passed every check.
     */
    fun validateOperation(operation: MmsOperation): InvalidIncomingMmsRecord? =
        when {
            operation.placeholderMessageId <= 0 -> InvalidIncomingMmsRecord("placeholderMessageId", "must be positive")
            operation.threadId < 0 -> InvalidIncomingMmsRecord("threadId", "must be non-negative")
            // The token value of the content location must differ from the operation token. The
            // next rule lets a null payload pass, while an empty payload or one of 257 bytes
            // fails.
            operation.contentLocation.token.value == operation.token ->
                InvalidIncomingMmsRecord("downloadAttempt.token", "must differ from the stable operation token")
            // A transaction id must hold 1 to 256 bytes and no NUL byte.
            operation.payload?.copyRawBytes()?.takeUnless { raw ->
                raw.isNotEmpty() && raw.size <= 256 && !raw.contains(0)
            } != null ->
                InvalidIncomingMmsRecord("retrieveTransactionId", "exceeds bounds or contains invalid characters")
            // validateAttempt only reads its inputs, so calling it again for the result gives the
            // same value as the test.
            validateAttempt(operation.contentLocation, "downloadAttempt") != null ->
                validateAttempt(operation.contentLocation, "downloadAttempt")
            // A null responseLocator skips this check, because let never runs.
            operation.responseLocator?.let { validateAttempt(it, "protocolResponseAttempt") } != null ->
                operation.responseLocator?.let { validateAttempt(it, "protocolResponseAttempt") }
            // && binds tighter than ||, so either clause alone rejects: the response token must
            // differ from both the operation token and the content location's token.
            operation.responseLocator != null && operation.responseLocator.token.value == operation.token ||
                operation.responseLocator != null && operation.responseLocator.token == operation.contentLocation.token ->
                InvalidIncomingMmsRecord("protocolResponseAttempt.token", "must be unique within the operation")
            // For example, updatedAtMillis 1000 with retryNotBeforeMillis 999 fails, and equal
            // values pass. In the next rule, COMPLETE, not deferred and retrievedMessageId 0
            // fails, while a deferred record must keep it null or non-positive.
            operation.revision < 0 || operation.updatedAtMillis <= 0 ||
                operation.retryNotBeforeMillis < operation.updatedAtMillis ->
                InvalidIncomingMmsRecord("timestamps", "invalid revision or timestamps")
            (operation.deliveryStatus == DeliveryStatus.NOTIFY_DEFERRED).let { deferred ->
                (operation.state in retrievedStates && !deferred) !=
                    ((operation.retrievedMessageId ?: 0L) > 0L)
            } ->
                InvalidIncomingMmsRecord("retrievedMessageId", "must be present only after local RetrieveConf persistence")
            (operation.state in responsePolicyStates) != (operation.deliveryStatus != null) ->
                InvalidIncomingMmsRecord(
                    "protocolResponsePolicy",
                    "must be present only while a protocol response is pending or complete",
                )
            // AUTO_RETRIEVAL pairs only with AUTO mode, and the next rule pairs MANUAL_RETRIEVAL
            // only with MANUAL mode.
            operation.deliveryStatus == DeliveryStatus.AUTO_RETRIEVAL &&
                operation.downloadMode != DownloadMode.AUTO ->
                InvalidIncomingMmsRecord("protocolResponsePolicy", "auto retrieval requires NotifyRespInd")
            operation.deliveryStatus == DeliveryStatus.MANUAL_RETRIEVAL &&
                operation.downloadMode != DownloadMode.MANUAL ->
                InvalidIncomingMmsRecord("protocolResponsePolicy", "manual retrieval requires AcknowledgeInd")
            // A deferred handoff also requires retrievedMessageId to be null.
            operation.deliveryStatus == DeliveryStatus.NOTIFY_DEFERRED &&
                (operation.downloadMode != DownloadMode.AUTO || operation.retrievedMessageId != null) ->
                InvalidIncomingMmsRecord("protocolResponsePolicy", "deferred handoff must precede manual retrieval")
            // NO_RESPONSE_REQUIRED is accepted only on a COMPLETE, MANUAL operation with no
            // payload.
            operation.deliveryStatus == DeliveryStatus.NO_RESPONSE_REQUIRED &&
                (
                    operation.downloadMode != DownloadMode.MANUAL ||
                        operation.payload != null ||
                        operation.state != IncomingMmsState.COMPLETE
                ) ->
                InvalidIncomingMmsRecord(
                    "protocolResponsePolicy",
                    "missing manual RetrieveConf transaction-id requires terminal no-response",
                )
            // The PREPARED, DISPATCHING and DISPATCHED states must carry a response attempt.
            operation.state in responseRequiredStates &&
                operation.deliveryStatus != DeliveryStatus.NO_RESPONSE_REQUIRED &&
                operation.responseLocator == null ->
                InvalidIncomingMmsRecord("protocolResponseAttempt", "required by the current state")
            // PENDING must have no locator yet. The next rule requires a positive expiryMillis
            // exactly in the two retryable failure states, so DOWNLOAD_FAILED_RETRYABLE with a
            // null expiryMillis fails.
            operation.state == IncomingMmsState.PROTOCOL_RESPONSE_PENDING && operation.responseLocator != null ->
                InvalidIncomingMmsRecord("protocolResponseAttempt", "must be absent before response preparation")
            ((operation.state == IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE) ||
                operation.state == IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE).let { retryable ->
                retryable != ((operation.expiryMillis ?: 0L) > 0L)
            } -> InvalidIncomingMmsRecord("retryNotBeforeMillis", "must be present only for retryable failure states")
            // The manual-retry wait state is valid only for MANUAL downloads.
            operation.state == IncomingMmsState.AWAITING_MANUAL_RETRY &&
                operation.downloadMode != DownloadMode.MANUAL ->
                InvalidIncomingMmsRecord("downloadMode", "manual-retry wait state requires MANUAL mode")
            // processingStage must be set when COMPLETE, and the next rule allows it only in
            // COMPLETE or AWAITING_MANUAL_RETRY.
            operation.state == IncomingMmsState.COMPLETE && operation.processingStage == null ->
                InvalidIncomingMmsRecord(
                    "protocolDelivery",
                    "completed operations require an explicit protocol-delivery outcome",
                )
            operation.state !in setOf(IncomingMmsState.COMPLETE, IncomingMmsState.AWAITING_MANUAL_RETRY) &&
                operation.processingStage != null ->
                InvalidIncomingMmsRecord("protocolDelivery", "is only valid for terminal or manual-handoff states")
            // autoDownload is accepted only when retrievedMessageId is set.
            operation.autoDownload && operation.retrievedMessageId == null ->
                InvalidIncomingMmsRecord("notificationHandled", "requires a durably retrieved provider message")
            // Because manualRetry also needs autoDownload, the previous rule means it implies a
            // retrievedMessageId as well.
            operation.manualRetry &&
                (
                    operation.state != IncomingMmsState.COMPLETE ||
                        operation.processingStage == null ||
                        !operation.autoDownload
                ) ->
                InvalidIncomingMmsRecord(
                    "protocolStatusHandled",
                    "requires a completed operation and its initial notification",
                )
            // deferred is allowed only in AWAITING_MANUAL_RETRY, and the next rule then requires
            // responseLocator to be cleared.
            operation.deferred && operation.state != IncomingMmsState.AWAITING_MANUAL_RETRY ->
                InvalidIncomingMmsRecord(
                    "manualWaitCleanupComplete",
                    "is only valid while awaiting an explicit manual retry",
                )
            operation.state == IncomingMmsState.AWAITING_MANUAL_RETRY &&
                operation.deferred &&
                operation.responseLocator != null ->
                InvalidIncomingMmsRecord("protocolResponseAttempt", "must be cleared after manual-wait cleanup")
            // The range is inclusive, so 6 fails here before the state rules below run. A count
            // above zero is allowed only in PROTOCOL_RESPONSE_FAILED_RETRYABLE, and in that state
            // with no locator a count of 0 fails.
            operation.attemptCount !in 0..5 ->
                InvalidIncomingMmsRecord("protocolPreparationFailureCount", "outside bounded range")
            operation.attemptCount > 0 &&
                operation.state != IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE ->
                InvalidIncomingMmsRecord(
                    "protocolPreparationFailureCount",
                    "must identify only a pre-staging protocol retry",
                )
            operation.state == IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE &&
                operation.responseLocator == null && operation.attemptCount == 0 ->
                InvalidIncomingMmsRecord(
                    "protocolPreparationFailureCount",
                    "is required when retrying without a staged response attempt",
                )
            else -> null
        }

    /**
     * The label prefixes the field path, for example "downloadAttempt.backoffStep". backoffStep is
     * checked before createdAtMillis.
     */
    fun validateAttempt(attempt: IncomingMmsAttempt, label: String): InvalidIncomingMmsRecord? =
        when {
            attempt.backoffStep !in 0..5 -> InvalidIncomingMmsRecord("$label.backoffStep", "outside bounded range")
            attempt.createdAtMillis <= 0 -> InvalidIncomingMmsRecord("$label.createdAtMillis", "must be positive")
            else -> null
        }
}
