/*
 * Bundles journal and delivery-issue corruption notices, callback record health and an
 * uncorrelated terminal download outcome into one value.
 */
package app.draft

import mms.staging.CallbackRecordHealth
import mms.staging.DownloadOutcome

internal data class OutgoingMmsRecoveryJournalPreparation(
    val journalCorruptionNotice: OutgoingMmsJournalCorruptionNotice,
    val deliveryIssueCorruptionNotice: CorruptionNotice,
    val callbackRecordHealth: CallbackRecordHealth,
    val uncorrelatedTerminalNotice: DownloadOutcome,
)
