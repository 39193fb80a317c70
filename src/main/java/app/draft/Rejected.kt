package app.draft

/**
 * Recovery command that carries the draft state the rejection is based on.
 */
data class Rejected(
    val reason: DraftState,
) : RecoveryCommand
