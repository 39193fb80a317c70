package app.draft

import app.sms.PersistenceError as ProviderResult

/**
 * Recovery input carrying the ProviderResult that caused the failure.
 */
data class Failed(
    val reason: ProviderResult,
) : RecoveryInput
