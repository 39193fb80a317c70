package app.mms

/** Why an incoming MMS step stopped: the transport, the staging or the repository. */
sealed interface IncomingMmsOutcome
