/*
 * Moves an uncorrelated outgoing terminal record out of the main callback store into a bounded set
 * of per-token detail entries plus one shared notice window. It also acknowledges records, reports
 * their status and removes acknowledged ones. Each operation reads the record under recordKey for
 * the token and treats a non-string or unparsable value as CorruptRecord. It then checks that
 * record against the caller's identity before acting. A terminal record must go through
 * acknowledge before removeAcknowledged will delete it.
 */
package mms.staging

import java.util.Base64

private val uncorrelatedTerminalDetailPrefix = "outgoing_uncorrelated_terminal_detail_v1_"
private val uncorrelatedTerminalNoticeKey = "outgoing_uncorrelated_terminal_notice_v1"

internal fun SharedPrefsCallbackStore.recordUncorrelatedOutgoingTerminal(
    identity: CallbackIdentity,
): UncorrelatedOutcomeStorage {
    val terminalRecordKey = recordKey(identity.callbackToken)
    val callbackToken = identity.callbackToken
    val detailKey = uncorrelatedTerminalDetailPrefix + callbackToken
    // With no main record, an existing detail entry or quarantine key for the token is reported as
    // AlreadyRecorded, so a repeated call does not read as NotFound.
    val stored = prefs.all[terminalRecordKey]
        ?: return if (!prefs.contains(detailKey) && !prefs.contains("outgoing_quarantine_" + callbackToken)) {
            UncorrelatedOutcomeStorage.NotFound
        } else {
            UncorrelatedOutcomeStorage.AlreadyRecorded
        }
    val record = (stored as? String)?.let { lookupRecord(it, callbackToken) }
        ?: return UncorrelatedOutcomeStorage.Failed(CorruptRecord(callbackToken))
    if (record !is TerminalRecord) return UncorrelatedOutcomeStorage.NotTerminal
    // Only a terminal record whose stored identity equals the caller's, owned by OUTGOING_MESSAGE
    // and with no outgoing correlation, is moved; any other record stays in place.
    if (
        record.identity != identity ||
        identity.owner != CallbackOperation.OUTGOING_MESSAGE ||
        record.outgoingCorrelation != null
    ) return UncorrelatedOutcomeStorage.NotUncorrelated
    // Collects every other detail entry with its value (null when not a string), ordered by value
    // and then key; this token's own entry is excluded because the put below overwrites it.
    val detailIndex = prefs.all.entries
        .asSequence()
        .filter { (key, _) -> key != detailKey && key.startsWith(uncorrelatedTerminalDetailPrefix) }
        .map { (key, value) -> key to (value as? String) }
        .sortedWith(compareBy<Pair<String, String?>>({ it.second }, { it.first }))
        .toList()
    val edit = prefs.edit()
    // Drop the oldest detail entries so that at most 63 remain beside the new one.
    val excess = (detailIndex.size - 63).coerceAtLeast(0)
    // For example, 70 other entries give an excess of 7, so the first 7 in that order are staged
    // for removal, leaving 63 plus the new entry.
    detailIndex.sortedWith(compareBy<Pair<String, String?>>({ it.second }, { it.first }))
        .take(excess)
        .forEach { (key, _) -> edit.remove(key) }
    // A clock reading of zero or below is stored as 1.
    val observedAt = clock().coerceAtLeast(1L)
    val priorNoticePayload = prefs.all[uncorrelatedTerminalNoticeKey]
    val prior = (priorNoticePayload as? String)?.let { parseNotice(it) }
    // A notice that exists but does not parse stops the move; the removals staged on edit are
    // never committed, and the main record stays stored.
    if (priorNoticePayload != null && prior == null) {
        return UncorrelatedOutcomeStorage.Failed(CommitRejected(StoreOperation.QUARANTINE))
    }
    // A prior window keeps its first time, takes this call's time as the last and adds one to the
    // count, stopping at Long.MAX_VALUE instead of wrapping; without a prior window, one starts at
    // observedAt with count 1.
    val window = if (prior != null) {
        NoticeWindow(
            prior.firstAtMillis,
            observedAt,
            if (Long.MAX_VALUE - prior.count >= 1L) prior.count + 1L else Long.MAX_VALUE,
        )
    } else {
        NoticeWindow(observedAt, observedAt, 1L)
    }
    // The detail value holds a format version, a reason tag and the serialized record in unpadded
    // URL-safe Base64, whose alphabet has no pipe. This value, the notice and the removal of the
    // main record are applied by one commit.
    val committed = edit
        .putString(
            detailKey,
            listOf(
                "1",
                "MISSING_DURABLE_CORRELATION",
                Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(serializeRecord(record).toByteArray()),
            ).joinToString("|"),
        )
        .putString(
            uncorrelatedTerminalNoticeKey,
            listOf(
                "1",
                window.firstAtMillis,
                window.lastAtMillis,
                window.count,
            ).joinToString("|"),
        )
        .remove(terminalRecordKey)
        .commit()
    // A commit returning false is reported as CommitRejected under QUARANTINE.
    return if (committed) {
        UncorrelatedOutcomeStorage.Recorded
    } else {
        UncorrelatedOutcomeStorage.Failed(CommitRejected(StoreOperation.QUARANTINE))
    }
}

/**
 * An expected or unacknowledged terminal record stays stored and the reason is reported; only an
 * acknowledged terminal record is deleted.
 */
internal fun SharedPrefsCallbackStore.removeAcknowledged(identity: CallbackIdentity): AcknowledgedRemoval {
    val key = recordKey(identity.callbackToken)
    val stored = prefs.all[key] ?: return AcknowledgedRemoval.NotFound
    val record = (stored as? String)?.let { lookupRecord(it, identity.callbackToken) }
        ?: return AcknowledgedRemoval.Failed(CorruptRecord(identity.callbackToken))
    // Owner is compared before kind, so a record that differs in both reports OperationMismatch.
    if (record.identity.owner != identity.owner) {
        return AcknowledgedRemoval.OperationMismatch(record.identity.owner, identity.owner)
    }
    if (record.identity.kind != identity.kind) {
        return AcknowledgedRemoval.KindMismatch(record.identity.kind, identity.kind)
    }
    return when (record) {
        is ExpectedRecord -> AcknowledgedRemoval.StillExpected
        is TerminalRecord -> when {
            record.acknowledgedAtMillis == null -> AcknowledgedRemoval.NotAcknowledged
            prefs.edit().remove(key).commit() -> AcknowledgedRemoval.Removed
            else -> AcknowledgedRemoval.Failed(CommitRejected(StoreOperation.REMOVE_ACKNOWLEDGED))
        }
    }
}

/**
 * Reads without writing: a pending record gives its request code, and a terminal one gives its
 * outcome and whether acknowledgedAtMillis is set.
 */
internal fun SharedPrefsCallbackStore.readStatus(identity: CallbackIdentity): CallbackStatus {
    val stored = prefs.all[recordKey(identity.callbackToken)] ?: return CallbackStatus.NotFound
    val record = (stored as? String)?.let { lookupRecord(it, identity.callbackToken) }
        ?: return CallbackStatus.Failed(CorruptRecord(identity.callbackToken))
    if (record.identity.owner != identity.owner) {
        return CallbackStatus.OperationMismatch(record.identity.owner, identity.owner)
    }
    if (record.identity.kind != identity.kind) {
        return CallbackStatus.KindMismatch(record.identity.kind, identity.kind)
    }
    return when (record) {
        is ExpectedRecord -> CallbackStatus.Pending(record.requestCode)
        is TerminalRecord -> CallbackStatus.Terminal(record.outcome, record.acknowledgedAtMillis != null)
    }
}

/**
 * A repeated call returns AlreadyAcknowledged and keeps the first timestamp.
 */
internal fun SharedPrefsCallbackStore.acknowledge(identity: CallbackIdentity): AcknowledgeOutcome {
    val key = recordKey(identity.callbackToken)
    val stored = prefs.all[key] ?: return AcknowledgeOutcome.NotFound
    val record = (stored as? String)?.let { lookupRecord(it, identity.callbackToken) }
        ?: return AcknowledgeOutcome.Failed(CorruptRecord(identity.callbackToken))
    if (record.identity.owner != identity.owner) {
        return AcknowledgeOutcome.OperationMismatch(record.identity.owner, identity.owner)
    }
    if (record.identity.kind != identity.kind) {
        return AcknowledgeOutcome.KindMismatch(record.identity.kind, identity.kind)
    }
    return when (record) {
        is ExpectedRecord -> AcknowledgeOutcome.StillExpected
        is TerminalRecord -> {
            if (record.acknowledgedAtMillis != null) {
                return AcknowledgeOutcome.AlreadyAcknowledged(record.outcome)
            }
            // copy changes only acknowledgedAtMillis, so the stored outcome and identity are
            // written back unchanged.
            val acknowledged = record.copy(acknowledgedAtMillis = clock())
            if (!prefs.edit().putString(key, serializeRecord(acknowledged)).commit()) {
                AcknowledgeOutcome.Failed(CommitRejected(StoreOperation.ACKNOWLEDGE))
            } else {
                AcknowledgeOutcome.Acknowledged(record.outcome)
            }
        }
    }
}
