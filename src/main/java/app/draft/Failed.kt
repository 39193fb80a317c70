package app.draft

import app.sms.PersistenceError

/**
 * Recovery input carrying the PersistenceError that caused the failure.
 */
data class Failed(
    val reason: PersistenceError,
) : RecoveryInput
