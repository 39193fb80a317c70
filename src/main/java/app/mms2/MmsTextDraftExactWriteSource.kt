package app.mms2

/** The draft an exact write replaces: [MmsTextDraftPresentSource] when one is stored. */
internal sealed interface MmsTextDraftExactWriteSource
