package app.draft

import app.mms3.MmsTransactionId

/** What DeliveryIssueRepository.scanSafely gives: the scan, or that it could not be read. */
internal sealed interface IssueLoadResult

internal data class LoadedIssues(val scan: IssueScan) : IssueLoadResult

internal data object IssueLoadFailed : IssueLoadResult

/** The journal could not be read, so no recovery plan was made. */
internal data object RecoveryPlanUnavailable : RecoveryPlan

/**
 * A stored delivery issue: "1|subscription|transaction hex|reason|recordedAt". Null when the value
 * is not one, so the scan quarantines it.
 */
internal fun parseSignedToken(value: String, messageId: Long): OutgoingMmsDeliveryIssue? {
    val parts = value.split('|')
    if (parts.size != 5 || parts[0] != "1") return null
    return try {
        OutgoingMmsDeliveryIssue(
            providerOutboxId = messageId,
            subscriptionId = parts[1].toInt(),
            expectedTransactionId = MmsTransactionId(hexBytes(parts[2])),
            reason = FailureCause.valueOf(parts[3]),
            recordedAtMillis = parts[4].toLong(),
        )
    } catch (e: IllegalArgumentException) {
        null
    }
}

internal fun signedToken(issue: OutgoingMmsDeliveryIssue): String =
    "1|${issue.subscriptionId}|${issue.expectedTransactionId.copyRawBytes().joinToString("") { "%02x".format(it) }}|" +
        "${issue.reason.name}|${issue.recordedAtMillis}"

private fun hexBytes(text: String): ByteArray {
    require(text.isNotEmpty() && text.length % 2 == 0) { "Transaction hex is malformed" }
    return ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
