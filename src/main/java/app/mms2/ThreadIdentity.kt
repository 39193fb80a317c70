package app.mms2

/** The conversation an MMS belongs to: a known thread, or why it could not be told (IncompleteResult). */
interface ThreadIdentity

/** The message's row names its thread. */
data class KnownThread(val threadId: Long) : ThreadIdentity
