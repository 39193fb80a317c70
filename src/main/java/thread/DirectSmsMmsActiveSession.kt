package thread

/**
 * One recovery of an outgoing composer image for [snapshot] (the draft snapshot of its outgoing fence). Sessions compare by identity: a later
 * session for the same snapshot is a different session, so a stale one cannot apply its result.
 */
class DirectSmsMmsActiveSession(val snapshot: Any)
