package app.mms

/** Records were pruned; [report] describes the result. */
data class Pruned(val report: PruneReport) : RecoveryEvent
