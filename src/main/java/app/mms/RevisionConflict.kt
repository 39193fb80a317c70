package app.mms

/** A different revision is authoritative; [authoritative] is it. */
internal data class RevisionConflict(val authoritative: IncomingMmsOperation) : JournalSink
