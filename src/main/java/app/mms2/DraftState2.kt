package app.mms2

/** A thread's stored draft as found: [OwnedDraft] with its header row. */
internal sealed interface DraftState2
