/*
 * Validates and holds what an outgoing MMS callback is matched against: an operation token, an
 * outbox row, a subscription and the expected transaction ID. Construction throws
 * IllegalArgumentException on bad values, so any instance has passed the init checks. Equality and
 * hashing use all four properties, and toString passes the token through OperationToken.describe.
 */
package mms.staging

import app.mms3.MmsTransactionId

internal class MmsOutgoingCallbackCorrelation(
    stableOperationToken: String,
    providerOutboxId: Long,
    subscriptionId: Int,
    expectedTransactionId: MmsTransactionId,
) {
    /**
     * Runs before the properties below are assigned, so it reads the constructor parameters
     * directly.
     */
    init {
        require(providerOutboxId > 0L) {
            "Provider outbox ID must be positive"
        }
        require(subscriptionId >= 0) {
            "Outgoing MMS subscription must not be negative"
        }
        val bytes = expectedTransactionId.copyRawBytes()
        require(bytes.isNotEmpty()) {
            "Outgoing MMS transaction identity is empty"
        }
        // A 16,384-byte identity is accepted, and 16,385 bytes fails.
        require(bytes.size <= 16384) {
            "Outgoing MMS transaction identity exceeds the metadata limit"
        }
        require(bytes.none { octet ->
            val value = octet.toInt() and 0xff
            value in 0..31 || value == 127
        }) { "Outgoing MMS transaction identity contains a control octet" }
    }

    val stableOperationToken: String = stableOperationToken
    val providerOutboxId: Long = providerOutboxId
    val subscriptionId: Int = subscriptionId
    val expectedTransactionId: MmsTransactionId = expectedTransactionId
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MmsOutgoingCallbackCorrelation) {
            return false
        }
        if (stableOperationToken != other.stableOperationToken) return false
        if (providerOutboxId != other.providerOutboxId) return false
        if (subscriptionId != other.subscriptionId) return false
        if (expectedTransactionId != other.expectedTransactionId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = stableOperationToken.hashCode()
        result = 31 * result + java.lang.Long.hashCode(providerOutboxId)
        result = 31 * result + Integer.hashCode(subscriptionId)
        // Combines the same fields that equals compares, so equal instances hash alike.
        result = 31 * result + expectedTransactionId.hashCode()
        return result
    }

    override fun toString(): String {
        return "MmsOutgoingCallbackCorrelation(" +
            "stableOperationToken=${OperationToken.describe(stableOperationToken)}, " +
            "providerOutboxId=$providerOutboxId, " +
            "subscriptionId=$subscriptionId, " +
            "expectedTransactionId=$expectedTransactionId" +
            ")"
    }
}
