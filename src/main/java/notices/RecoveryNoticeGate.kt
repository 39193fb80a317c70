package notices

import app.draft.OutgoingMmsJournalCorruptionNotice
import mms.staging.CallbackRecordHealth

/**
 * The outbox pass changes provider rows from what the journal, the delivery issues and the callback
 * mailbox say; while any of them has shown corruption it could act on a wrong record, so it waits.
 */
object RecoveryNoticeGate {
    fun allowsOutboxRecovery(
        journalNotice: OutgoingMmsJournalCorruptionNotice?,
        deliveryIssueNotice: Boolean,
        callbackRecordHealth: CallbackRecordHealth,
        uncorrelatedTerminalNotice: Boolean,
    ): Boolean = journalNotice == null &&
        !deliveryIssueNotice &&
        callbackRecordHealth != CallbackRecordHealth.Corrupted &&
        !uncorrelatedTerminalNotice
}
