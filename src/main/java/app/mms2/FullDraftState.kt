/*
 * Draft state pairing its revision with the full prepared text draft.
 */
package app.mms2

data class FullDraftState(
    override val revision: TextDraftRevision,
    val prepared: PreparedMmsTextDraft,
) : DraftState
