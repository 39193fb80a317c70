/*
 * Pairs a draft outcome with the draft message, which may be null.
 */
package app.mms2

import app.draft.DraftOutcome

internal data class MmsTextDraftExactWriteProof(
    val draft: MmsDraftMessage?,
    val outcome: DraftOutcome
)
