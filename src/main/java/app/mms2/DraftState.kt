package app.mms2

/** A draft's state for a promotion plan, at its [revision] ([FullDraftState]). */
sealed interface DraftState {
    val revision: TextDraftRevision
}
