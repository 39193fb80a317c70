/*
 * Validates and stores a delivery issue for one outbox record, returning SyncEntry with the stored
 * issue, Failure or CapacityExceeded. It reads the repository state, then keeps, upgrades or
 * refuses a matching existing record, or adds a new one while fewer than 256 are valid. Each path
 * writes the state's corruption records through the repository, and the issue is saved as one
 * pipe-joined string under issueKey.
 */
package app.draft

import app.mms3.MmsTransactionId
import java.util.Base64
import mms.staging.IssueKeys

class RecordWriter(
    val recordId: Long,
    val subscriptionId: Int,
    val transactionId: MmsTransactionId,
    val store: DeliveryIssueRepository,
    val reason: FailureCode,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Ids must be positive and subscriptions non-negative; recordId 0 or subscriptionId -1
        // fail at once.
        if (recordId <= 0L || subscriptionId < 0) {
            return Failure
        }
        val rawBytes = transactionId.copyRawBytes()
        if (rawBytes.isEmpty() || rawBytes.size > 16384) {
            return Failure
        }
        // Reject ASCII control characters.
        for (byte in rawBytes) {
            // Masking maps negative bytes to 128..255, so those pass; only 0..31 and 127 are
            // refused.
            val unsigned = byte.toInt() and 0xff
            if (unsigned in 0 until 32 || unsigned == 127) {
                return Failure
            }
        }
        val existing = store.readState()
        // singleOrNull gives null unless exactly one valid issue has this id.
        val current = existing.valid.singleOrNull { it.providerOutboxId == recordId }
        val provider = store.store
        val unaddressable = existing.unaddressableCorruptionDetected
        val corruptions = existing.corruptions
        val reason = this.reason
        val prefs = store.prefs
        val clock = store.clock
        if (current != null) {
            if (current.subscriptionId == subscriptionId && current.expectedTransactionId == transactionId) {
                // A record marked UNVERIFIED_PROVIDER_ORPHAN is rewritten with any other reason
                // and a fresh time; otherwise the matching record is returned unchanged.
                if (current.reason == FailureCode.UNVERIFIED_PROVIDER_ORPHAN &&
                    reason != FailureCode.UNVERIFIED_PROVIDER_ORPHAN
                ) {
                    // Clock values of zero or below are stored as 1.
                    val now = (clock() as Number).toLong().coerceAtLeast(1L)
                    val replacement = OutgoingMmsDeliveryIssue(
                        providerOutboxId = current.providerOutboxId,
                        subscriptionId = current.subscriptionId,
                        expectedTransactionId = current.expectedTransactionId,
                        reason = reason,
                        recordedAtMillis = now,
                    )
                    val editor = prefs.edit()
                    provider.writeCorruptions(editor, corruptions, unaddressable, emptySet())
                    val key = DeliveryIssueRepository.issueKey(recordId)
                    // Stored form is 3|subscription|unpadded URL-safe Base64 of the id
                    // bytes|reason name|time, so subscription 2 at time 5000 gives
                    // 3|2|<id>|<name>|5000.
                    val fields = listOf(
                        "3",
                        replacement.subscriptionId,
                        Base64.getUrlEncoder().withoutPadding().encodeToString(
                            current.expectedTransactionId.copyRawBytes(),
                        ),
                        reason.name,
                        now,
                    ).joinToString("|")
                    return if (editor.putString(key, fields).commit()) SyncEntry(replacement) else Failure
                }
                return if (store.persistCorruptions(existing)) SyncEntry(current) else Failure
            }
            // The same id with a different subscription or transaction id is refused, even when
            // the corruption write succeeds.
            store.persistCorruptions(existing)
            return Failure
        }
        if (existing.valid.size >= 256) {
            return if (store.persistCorruptions(existing)) CapacityExceeded else Failure
        }
        val now = (clock() as Number).toLong().coerceAtLeast(1L)
        val replacement = OutgoingMmsDeliveryIssue(
            providerOutboxId = recordId,
            subscriptionId = subscriptionId,
            expectedTransactionId = transactionId,
            reason = reason,
            recordedAtMillis = now,
        )
        val key = DeliveryIssueRepository.issueKey(recordId)
        val hash = IssueKeys.hashKey(key)
        val editor = prefs.edit()
        provider.writeCorruptions(editor, corruptions, unaddressable, setOf(hash))
        val fields = listOf(
            "3",
            subscriptionId,
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                transactionId.copyRawBytes(),
            ),
            reason.name,
            now,
        ).joinToString("|")
        return if (editor.putString(key, fields).commit()) SyncEntry(replacement) else Failure
    }
}
