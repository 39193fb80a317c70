/*
 * Receipt status pairing a draft outcome with an optional exact MMS draft.
 */
package app.messaging3

import app.draft.DraftOutcome
import app.mms2.MmsDraftMessage

data class GroupMmsPromotionAttempt(
    val result: DraftOutcome,
    val exactDraft: MmsDraftMessage?,
) : ReceiptStatus
