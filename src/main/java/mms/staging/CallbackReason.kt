package mms.staging

/** Why preparing a transport callback failed: the PendingIntent, the mailbox, or both (a rollback). */
sealed interface CallbackReason
