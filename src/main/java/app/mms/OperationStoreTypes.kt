package app.mms

/** The name the journal files give the incoming operation record (its toString prints it). */
internal typealias IncomingMmsOperation = MmsOperation

/** The count a prune of the incoming journal reports. */
typealias PruneReport = IncomingMmsJournalPruneReport

/** What loading every journal record gave: all of them, or the first failure. */
internal sealed interface LeaseTicket

/** What looking up one journal record gave. */
internal sealed interface LookupResult

/** No journal record has the token. */
internal object RecordMissing : LookupResult {
    override fun toString(): String = "RecordMissing"
}

/** The journal step whose storage failed. */
internal enum class StoreAction {
    LOAD,
    MUTATE,
    PRUNE,
}

/** The journal could not read or write its storage during [action]. */
internal data class StoreFailure(val action: StoreAction) : FailureReason

/** A prune that removed nothing because the journal failed. */
internal data class FailedResult3(val reason: FailureReason) : RecoveryEvent {
    override fun toString(): String = "Failed(reason=$reason)"
}
