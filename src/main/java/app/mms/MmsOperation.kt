/*
 * Snapshot of one incoming MMS operation: its tokens, placeholder message, thread, download mode,
 * state and revision. It also holds optional retrieval, delivery, response, expiry and failure
 * data.
 */
package app.mms

import app.mms3.MmsTransactionId

/**
 * responseLocator may be null, and isUnknownToken then matches only the operation token and the
 * content location token.
 */
internal data class MmsOperation(
    val token: String,
    val placeholderMessageId: Long,
    val threadId: Long,
    val identity: IncomingMmsNotificationIdentity,
    val downloadMode: DownloadMode,
    val contentLocation: IncomingMmsAttempt,
    val state: IncomingMmsState,
    val revision: Long,
    val updatedAtMillis: Long,
    val retryNotBeforeMillis: Long,
    val retrievedMessageId: Long?,
    val payload: MmsTransactionId?,
    val deliveryStatus: DeliveryStatus?,
    val responseLocator: IncomingMmsAttempt?,
    val expiryMillis: Long?,
    val failure: DownloadFailure?,
    val processingStage: ProcessingStage?,
    val operationStage: OperationStage?,
    val attemptCount: Int,
    val autoDownload: Boolean,
    val manualRetry: Boolean,
    val deferred: Boolean,
) {
    /**
     * Prints at most the first eight token characters and leaves out the payload, the locators and
     * the failure. It labels itself IncomingMmsOperation rather than MmsOperation.
     */
    override fun toString(): String =
        "IncomingMmsOperation(token=${token.take(8)}..., " +
            "placeholderMessageId=$placeholderMessageId, threadId=$threadId, " +
            "subscriptionId=${identity.subscriptionId}, downloadMode=$downloadMode, " +
            "state=$state, revision=$revision)"
}
