package app.mms

/** [mutation] is illegal from [current]. */
data class InvalidState(val current: IncomingMmsState, val mutation: String) : JournalSink
