package app.messaging3

/** An exit target; [Bound] is a conversation with the non-empty text to leave in it. */
internal sealed interface ExitTarget
