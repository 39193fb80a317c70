package app.mms

/** What an incoming MMS step gave when it failed (FailedResult2). */
sealed interface IncomingMmsResult
