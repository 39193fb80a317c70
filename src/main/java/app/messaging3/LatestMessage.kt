package app.messaging3

/** Scroll target of a bound timeline: its last row. */
object LatestMessage : MessageState

/** Scroll target of a bound timeline: the list stays where it is. */
object KeepPosition : MessageState
