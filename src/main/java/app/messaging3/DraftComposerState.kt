package app.messaging3

/** The composer's draft state; [ReadyComposerState] holds the SMS draft and its evidence. */
internal sealed interface DraftComposerState
