package app.mms

/** Whether an incoming MMS request was taken on: Accepted, Rejected3 or Failed3. */
sealed interface AcceptResult
