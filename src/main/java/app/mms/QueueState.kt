package app.mms

/** Why an incoming MMS could not be queued: the mailbox or the staging. */
sealed interface QueueState
