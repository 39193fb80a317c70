package app.mms2

/** What parsing one MMS address gives: [Normalized] or [InvalidAddress]. */
internal sealed interface MessageViewHolder

/** The address could not be normalized; detail says why. */
internal data class InvalidAddress(val detail: String) : MessageViewHolder
