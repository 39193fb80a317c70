/*
 * Checks which field OperationValidator.validateOperation names when an MmsOperation breaks a
 * rule. The starting point is a PREPARED automatic download that passes. Each case copies that
 * operation with one or two changes, so the reported field points at the rule those changes break;
 * null means the operation is accepted.
 */
package app.mms

import app.mms3.MmsTransactionId
import mms.staging.OperationToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OperationValidatorTest {
    private val token = "a".repeat(32)
    private val prepared = MmsOperation(
        token, 7L, 3L, IncomingMmsNotificationIdentity(MmsTransactionId("T1".toByteArray()), "http://127.0.0.1/mms/1", 1),
        DownloadMode.AUTO, IncomingMmsAttempt(OperationToken("b".repeat(32)), 0, 1_000L), IncomingMmsState.PREPARED,
        0L, 1_000L, 1_000L, null, null, null, null, null, null, null, null, 0, false, false, false,
    )

    /**
     * Gives the field of the reported problem, or null when the operation is valid.
     */
    private fun fieldOf(operation: MmsOperation) = OperationValidator.validateOperation(operation)?.field

    @Test
    fun retryableStatesNeedAnExpiryAndRetriesStayBounded() {
        assertNull(OperationValidator.validateOperation(prepared))
        // A retryable failure carries its expiry; no other state may.
        assertEquals("retryNotBeforeMillis", fieldOf(prepared.copy(state = IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE)))
        assertNull(OperationValidator.validateOperation(prepared.copy(state = IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE, expiryMillis = 5_000L)))
        // A PREPARED operation that carries expiryMillis is reported under the same field as a
        // retryable one that lacks it.
        assertEquals("retryNotBeforeMillis", fieldOf(prepared.copy(expiryMillis = 5_000L)))
        // The retry time may not precede the last update, and backoff steps stop at 5.
        assertEquals("timestamps", fieldOf(prepared.copy(retryNotBeforeMillis = 999L)))
        assertEquals("downloadAttempt.backoffStep", fieldOf(prepared.copy(contentLocation = prepared.contentLocation.copy(backoffStep = 6))))
        assertNull(OperationValidator.validateOperation(prepared.copy(contentLocation = prepared.contentLocation.withFinalBackoff())))
        // A protocol retry without a staged response counts its preparation failures, 1 to 5.
        val protocolRetry = prepared.copy(
            state = IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE, expiryMillis = 5_000L,
            retrievedMessageId = 42L, deliveryStatus = DeliveryStatus.AUTO_RETRIEVAL,
        )
        // The protocol retry keeps the base operation's attempt count, which fails; 5 is the
        // highest count accepted and 6 is refused.
        assertEquals("protocolPreparationFailureCount", fieldOf(protocolRetry))
        assertNull(OperationValidator.validateOperation(protocolRetry.copy(attemptCount = 5)))
        assertEquals("protocolPreparationFailureCount", fieldOf(protocolRetry.copy(attemptCount = 6)))
        // Waiting for a manual retry is only for manual downloads.
        assertEquals("downloadMode", fieldOf(prepared.copy(state = IncomingMmsState.AWAITING_MANUAL_RETRY)))
    }
}
