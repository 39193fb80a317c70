package app.mms

/** How an incoming MMS notification is routed (wapMmscCheck): Routed or Failed (FailedDecision). */
sealed interface IncomingMmsDecision
