package app.mms

/** What handling an incoming MMS operation gave: Handled or Failed (FailedResult). */
sealed interface HandleResult
