package app.draft

/** The results of the journal actions LoadPruneAction runs (notice load, pending list, prune). */
internal interface ReasonOutcome

internal data class NoticeLoadFailed(val reason: StorageAction)

internal data class LoadSuccess(val notice: OutgoingMmsJournalCorruptionNotice?)

internal data class ReadSuccess(val operations: List<*>, val corruptionIssues: List<*>) : ReasonOutcome

internal data class PruneSuccess(val prunedCount: Int, val corruptionCount: Int)
