package app.mms

/** How an incoming MMS operation ended when it did not complete (Failed5). */
sealed interface TerminalState
