package app.mms

/**
 * Produced by wapMmscCheck; the StageRevision holds the location, or null when notification is
 * disabled.
 */
data class Routed(val route: StageRevision) : IncomingMmsDecision
