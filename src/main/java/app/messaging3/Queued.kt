/*
 * A FailureResult2 holding the dispatch record, the exact MMS draft and a shadow-cleanup
 * SendOutcome.
 */
package app.messaging3

import app.draft.DispatchRecord
import app.mms2.MmsDraftMessage
import messaging.SendOutcome

data class Queued(
    val operation: DispatchRecord,
    val exactDraft: MmsDraftMessage,
    val shadowCleanup: SendOutcome,
) : FailureResult2
